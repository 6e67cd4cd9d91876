/*
 * Scores an object by the distance from its bounding box's centre to the query box's centre,
 * scaled by the half-diagonal cached in initialize. No intersection is needed, so a large object
 * centred on the query still scores 1.
 */
package org.cytato.indexmanagement.geoindexlookup.defaultplugins.ranking;

import com.vividsolutions.jts.geom.Envelope;

import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.geo.DataWrapper;
import org.cytato.indexmanagement.geo.GeoIndexType;
import org.cytato.indexmanagement.geo.ranking.RankEvaluator;

public class ProximityRanker extends RankEvaluator

{

	static CYTATOLog logger=new CYTATOLog(ProximityRanker.class);
	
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
		double objCenterX=env.getMinX()+(env.getMaxX()-env.getMinX())/2;
		double objCenterY=env.getMinY()+(env.getMaxY()-env.getMinY())/2;
		double xDistance=centerX-objCenterX;
		double yDistance=centerY-objCenterY;
		double distance=Math.sqrt(xDistance*xDistance+yDistance*yDistance);
		logger.info("centerX: "+centerX+" objCenterX "+objCenterX);
		logger.info("centerY: "+centerY+" objCenterY "+objCenterY);
		logger.info("distance: "+distance+" maxdistance "+maxDistance);
		// A centre outside the query box on either axis scores 0, which keeps the ratio below at
		// most 1. With a query of 0..10, a centre at (12,5) has |xDistance| 7 > 5 and scores 0. A
		// centre at (8,9) is 5 from (5,5), giving 1 - 5/7.07 ≈ 0.29.
		if((Math.abs(xDistance)>maxXDistance)||(Math.abs(yDistance)>maxYDistance)) return 0;
		return 1-(distance/maxDistance);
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
