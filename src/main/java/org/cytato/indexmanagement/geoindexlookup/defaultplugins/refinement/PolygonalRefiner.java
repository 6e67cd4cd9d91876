package org.cytato.indexmanagement.geoindexlookup.defaultplugins.refinement;

import com.vividsolutions.jts.geom.Envelope;

import org.cytato.indexmanagement.geo.DataWrapper;
import org.cytato.indexmanagement.geo.GeoIndexType;
import org.cytato.indexmanagement.geo.refinement.Refiner;
import org.cytato.indexmanagement.geo.refinement.RefinerInitializationException;
import org.cytato.indexmanagement.geo.shape.Point;
import org.cytato.indexmanagement.geo.shape.Polygon;

/**
 * Keeps an entry by testing its MBR against the inherited polygon; the inherited containmentMethod
 * picks the test.
 */
public class PolygonalRefiner extends Refiner {

	@Override
	public boolean isIndexTypeCompatible(GeoIndexType indexType) {
		return true;  // Can perform the refinement on every IndexType since it relies on the MBR that is included in every type	
	}

	@Override
	public boolean isHit(DataWrapper entry) {
	
		switch (containmentMethod){
					
			case contains : {
				return polygonContains(entry.getMbr(), polygon);
			}
		
			case inside : {
				return polygonIsContained(entry.getMbr(), polygon);
			}
				
			
			// Any method other than contains or inside falls back to the overlap test.
			default : return polygonOverlaps(entry.getMbr(), polygon);		
		}			
	}

	@Override
	public void initialize(String[] args) throws RefinerInitializationException {
		// The args are ignored; only the polygon is checked.
		if(!polygon.isValid())
			throw new RefinerInitializationException("The specified Polygon is not valid.");
	}
	
		
	private boolean polygonOverlaps(Envelope e, Polygon sp){
		
		// The casts truncate toward zero, so 3.9 becomes 3 and -3.9 becomes -3 before the tests.
		long minX = (long) e.getMinX();
		long maxX = (long) e.getMaxX();
		long minY = (long) e.getMinY();
		long maxY = (long) e.getMaxY();
	
		// Overlap means an envelope corner lies strictly inside the polygon, or a polygon vertex
		// lies strictly inside the envelope; boundary contact alone does not count.
		return
				isPointInsidePolygon(minX, minY, sp, false) || 
				isPointInsidePolygon(minX, maxY, sp, false) || 
				isPointInsidePolygon(maxX, minY, sp, false) || 
				isPointInsidePolygon(maxX, maxY, sp, false) ||	
				
				areAnyVerticesInsideEnvelope(minX, maxX, minY, maxY, sp, false);
		
		}

	private boolean polygonContains(Envelope e, Polygon sp){
		
		long minX = (long) e.getMinX();
		long maxX = (long) e.getMaxX();
		long minY = (long) e.getMinY();
		long maxY = (long) e.getMaxY();
	
		// All four corners must be inside or on the polygon, and no polygon vertex may lie
		// strictly inside the envelope.
		return
				isPointInsidePolygon(minX, minY, sp, true) && 
				isPointInsidePolygon(minX, maxY, sp, true) && 
				isPointInsidePolygon(maxX, minY, sp, true) && 
				isPointInsidePolygon(maxX, maxY, sp, true) &&
				
				!areAnyVerticesInsideEnvelope(minX, maxX, minY, maxY, sp, false);	
		
		}
	
	private boolean polygonIsContained(Envelope e, Polygon sp){
		
		// The entry's MBR must contain the polygon's bounding box.
		return e.contains(getBoundingBox(sp));
				
	}
	
	/**
	 * Parity test along the vertical line through x: each edge crossed below the point adds one,
	 * and an odd total means inside. A point on an edge or vertex returns isBoundaryInside at
	 * once.
	 */
	public static boolean isPointInsidePolygon(long x, long y, Polygon sp, boolean isBoundaryInside){
		
		Point[] vertices = sp.getVertexArray();
		int count = 0;
		
		for(int i=0; i < vertices.length; i++){
			
			Point lineStart = vertices[i];
			Point lineEnd;
			if(i != vertices.length - 1)
				lineEnd = vertices[i+1];
			else
				lineEnd = vertices[0];
			
					
			// Strict bounds skip vertical edges, so the division below never divides by zero.
			// Edges with an end exactly at x are counted through that vertex in the block below.
			if((x < lineEnd.getX() && x > lineStart.getX()) || (x < lineStart.getX() && x > lineEnd.getX())){ // then our ray is somewhere in between this line
			
				// so we have to compute roughly where. 
				double linePortion = (x - lineEnd.getX()) / (double) (lineStart.getX() - lineEnd.getX());
				double crossY = linePortion * lineStart.getY() + (1.0-linePortion) * lineEnd.getY();
				if((x - lineEnd.getX()) * (lineStart.getY() - lineEnd.getY()) == (y - lineEnd.getY()) * (lineStart.getX() - lineEnd.getX())) // in case the point is exactly on the boundary
					return isBoundaryInside;
				if(y > crossY)  // ie. point is higher than the cross, then we have one more cross
					count++;
									
			}	
			
			// Handles a vertex at the point's x and at or below it.
			if(x == lineStart.getX() && y>=lineStart.getY()){  // in this case we have to deal with exceptions. First the point will be on the edge of the polygon, so we have to return the 
													  // the predetermined value for that case, and the algorithm is 'self contained' 
				
				Point prevVertex;
				if(i != 0)
					prevVertex = vertices[i-1];
				else prevVertex = vertices[vertices.length-1];
			
				if(y==lineStart.getY())  // ie. in case the point is exactly ontop of a vertex;
					return isBoundaryInside;
				// on the vertical edge down from the previous vertex
				if(prevVertex.getX() == x && prevVertex.getY() > y)
					return isBoundaryInside;
				
				
				if(lineEnd.getX() == x){   // in this case the vertical line is exactly parallel to the polygon's edge with which we are examining
					if((lineStart.getY() < y && lineEnd.getY() > y) || (lineEnd.getY() < y && lineStart.getY() > y)) 
						return isBoundaryInside;
				}
				else{
					// Each neighbour of the vertex that lies right of x adds one. With both
					// neighbours to the right the vertex counts twice and parity is unchanged;
					// with one neighbour on each side it counts once.
					if(lineEnd.getX() > x) // the point might be on the horizontal axis of the last edge, in which case we consider it as an edge intersect. 
						count++;
				}
				
				if(prevVertex.getX() > x) // in any case the previous vertex' x coordinate will give us the answer for the current vertex.
					count++;
							
				}	
		
		}
		
		return (count % 2 != 0);
	
	
	}
	
	/**
	 * isBoundaryInside chooses the closed or the open rectangle.
	 */
	private boolean isPointInsideEnvelope(long minX, long maxX, long minY, long maxY, Point p, boolean isBoundaryInside){
		
		long x = p.getX();
		long y = p.getY();
		
		boolean inside;
		if(isBoundaryInside)
			inside = (x >= minX && x <= maxX && y >= minY && y <= maxY);
		else
			inside = (x > minX && x < maxX && y > minY && y < maxY);
	
		return inside;
	}
	
	private boolean areAnyVerticesInsideEnvelope(long minX, long maxX, long minY, long maxY, Polygon sp, boolean isBoundaryInside){
		
		Point[] vertices = sp.getVertexArray();
		
		for(int i=0; i < vertices.length; i++){				
			Point vertex = vertices[i];
			if(isPointInsideEnvelope(minX, maxX, minY, maxY, vertex, isBoundaryInside))
				return true;
		}
		return false;
	}
	
	/**
	 * Needs at least one vertex, because vertices[0] is read unconditionally.
	 */
	public static Envelope getBoundingBox(Polygon sp){
		
		Point[] vertices = sp.getVertexArray();
		
		double minX = vertices[0].getX();
		double maxX = vertices[0].getX();
		double minY = vertices[0].getY();
		double maxY = vertices[0].getY();
		
		for(int i = 1; i < vertices.length; i++){	
			Point vertex = vertices[i];
			if(vertex.getX() < minX)
				minX = vertex.getX();
			else if(vertex.getX() > maxX)
				maxX = vertex.getX();
			if(vertex.getY() < minY)
				minY = vertex.getY();
			else if(vertex.getY() > maxY)
				maxY = vertex.getY();
		}
		
		return new Envelope(minX, maxX, minY, maxY);
		
	}
	
}
