/*
 * Checks PolygonalRefiner.isPointInsidePolygon on two squares and two triangles, each given in
 * both vertex orders, and on an L-shaped concave polygon. For boundary points the result must
 * equal the flag passed in, while points well inside or outside must give the same answer whatever
 * the flag.
 */
package org.cytato.indexmanagement.geo.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.cytato.indexmanagement.geoindexlookup.defaultplugins.refinement.PolygonalRefiner;
import org.junit.Test;

public class PolygonTest {

	/**
	 * Pairs consecutive values as x,y; an odd count drops the last value, since the length is
	 * halved by integer division.
	 */
	static Polygon polygon(long... xy) {
		Point[] vertices = new Point[xy.length / 2];
		for (int i = 0; i < vertices.length; i++)
			vertices[i] = new Point(xy[2 * i], xy[2 * i + 1]);
		return new Polygon(vertices);
	}

	/** Inside is true, outside false; an edge or vertex gives isBoundaryInside in either vertex order. */
	@Test
	public void pointInPolygonOnEdgesAndVertices() {
		Polygon[] shapes = { polygon(0, 0, 0, 10, 10, 10, 10, 0), polygon(0, 0, 10, 0, 10, 10, 0, 10),
				polygon(0, 0, 7, 7, 10, 0), polygon(0, 0, 10, 0, 7, 7) };
		// vertices and edges: the squares' vertical and horizontal ones, the triangles' diagonal (0,0)-(7,7)
		long[][] squareBoundary = { { 0, 0 }, { 10, 10 }, { 0, 5 }, { 10, 5 }, { 5, 0 }, { 5, 10 } };
		long[][] triangleBoundary = { { 0, 0 }, { 10, 0 }, { 7, 7 }, { 5, 0 }, { 1, 1 }, { 3, 3 } };
		for (Polygon p : shapes)
			for (boolean boundary : new boolean[] { true, false }) {
				// (6,2) lies inside all four shapes, (11,5) lies to their right and (5,-1) lies
				// below them.
				assertTrue(PolygonalRefiner.isPointInsidePolygon(6, 2, p, boundary));
				assertFalse(PolygonalRefiner.isPointInsidePolygon(11, 5, p, boundary));
				assertFalse(PolygonalRefiner.isPointInsidePolygon(5, -1, p, boundary));
				// The point list is picked by vertex count, four for the squares and three for the
				// triangles; (1,1) and (3,3) lie on the diagonal edge and (5,0) on the bottom
				// edge.
				for (long[] q : p.getVertexArray().length == 4 ? squareBoundary : triangleBoundary)
					assertEquals(boundary, PolygonalRefiner.isPointInsidePolygon(q[0], q[1], p, boundary));
			}
		// concave: the notch's vertex (3,3) and its inner edges
		Polygon l = polygon(0, 0, 6, 0, 6, 3, 3, 3, 3, 6, 0, 6);
		// The notch is x 3..6 by y 3..6, so (5,5) is outside even when boundaries count.
		assertFalse(PolygonalRefiner.isPointInsidePolygon(5, 5, l, true));
		assertTrue(PolygonalRefiner.isPointInsidePolygon(2, 5, l, false));
		// (3,3) is the notch's inner corner, a vertex, so it is outside when the flag is false.
		assertEquals(false, PolygonalRefiner.isPointInsidePolygon(3, 3, l, false));
		assertEquals(true, PolygonalRefiner.isPointInsidePolygon(3, 4, l, true));
		assertEquals(false, PolygonalRefiner.isPointInsidePolygon(4, 3, l, false));
	}
}
