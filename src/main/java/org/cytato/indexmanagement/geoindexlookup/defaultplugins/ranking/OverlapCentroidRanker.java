/*
 * Scores an object by how close the centre of its overlap with the query box lies to the query's
 * own centre, scaled by half the query diagonal. initialize caches that centre and half-diagonal
 * from the query, and rank reads them for each object.
 */
package org.cytato.indexmanagement.geoindexlookup.defaultplugins.ranking;

import com.vividsolutions.jts.geom.Envelope;

import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.geo.DataWrapper;
import org.cytato.indexmanagement.geo.GeoIndexType;
import org.cytato.indexmanagement.geo.ranking.RankEvaluator;

public class OverlapCentroidRanker extends RankEvaluator
{

	static CYTATOLog logger=new CYTATOLog(OverlapCentroidRanker.class);
	
	private double centerX;
	private double centerY;
	private double maxXDistance;
	private double maxYDistance;
	private double maxDistance;
	
	
	@Override
	public boolean isIndexTypeCompatible(GeoIndexType indexType)
	{	
		return true;
	}

	
	@Override
	public double rank(DataWrapper geoData)
	{
		Envelope env=geoData.getMbr();
		// Objects whose box does not touch the query score 0.
		if (!env.intersects(query)) return 0;
		Envelope intersect=intersect(env,query);
		double intsectCenterX=intersect.getMinX()+(intersect.getMaxX()-intersect.getMinX())/2;
		double intsectCenterY=intersect.getMinY()+(intersect.getMaxY()-intersect.getMinY())/2;
		double xDistance=centerX-intsectCenterX;
		double yDistance=centerY-intsectCenterY;
		double distance=Math.sqrt(xDistance*xDistance+yDistance*yDistance);
		// The overlap centre stays inside the query box, so distance cannot exceed maxDistance and
		// the rank stays within 0 to 1. With a query of 0..10 on both axes, the centre is (5,5)
		// and maxDistance ≈ 7.07. An object over x 8..20 overlaps at x 8..10 with centre (9,5), so
		// the distance is 4 and the rank ≈ 0.43.
		return 1-(distance/maxDistance);
	}


	private Envelope intersect(Envelope env1, Envelope env2)
	{
		double x1=Math.max(env1.getMinX(),env2.getMinX());
		double x2=Math.min(env1.getMaxX(),env2.getMaxX());
		double y1=Math.max(env1.getMinY(),env2.getMinY());
		double y2=Math.min(env1.getMaxY(),env2.getMaxY());
		return new Envelope(x1,x2,y1,y2);
	}

	
	@Override
	public void initialize(String[] args)
	{
		maxXDistance=(query.getMaxX()-query.getMinX())/2;
		maxYDistance=(query.getMaxY()-query.getMinY())/2;
		maxDistance=Math.sqrt(maxXDistance*maxXDistance+maxYDistance*maxYDistance);
		centerX=query.getMinX()+maxXDistance;
		centerY=query.getMinY()+maxYDistance;
	}

}
