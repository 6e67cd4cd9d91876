/*
 * Scores how well an object's bounding box matches the query box by area, as the overlap's share
 * of the query times its share of the object. initialize caches the query area, and rank reads it
 * on every call.
 */
package org.cytato.indexmanagement.geoindexlookup.defaultplugins.ranking;

import com.vividsolutions.jts.geom.Envelope;

import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.geo.DataWrapper;
import org.cytato.indexmanagement.geo.GeoIndexType;
import org.cytato.indexmanagement.geo.ranking.RankEvaluator;

public class OverlapAreaRanker extends RankEvaluator
{

	static CYTATOLog logger=new CYTATOLog(OverlapAreaRanker.class);
	
	private double areaQ;
	
	@Override
	public boolean isIndexTypeCompatible(GeoIndexType indexType)
	{	
		return true;
	}

	@Override
	public double rank(DataWrapper geoData)
	{
		Envelope env=geoData.getMbr();
		// Disjoint boxes score 0, so past this check the intersection is never empty.
		if (!env.intersects(query)) return 0;
		double area=getArea(env);
		Envelope intersect=intersect(env,query);
		double intsectArea=getArea(intersect);
		
		// A zero-area query or object scores 0 here instead of being used as a divisor.
		if ((areaQ==0)||(area==0)) return 0;		
		logger.info("query: "+areaQ/10000000+" object: "+area/10000000+" intersect: "+intsectArea/10000000);
		logger.info((intsectArea/areaQ)+" * "+(intsectArea/area)+" = ");
		// A 5 by 4 object inside a 10 by 10 query overlaps by 20, giving 20/100 * 20/20 = 0.2.
		// Only equal boxes reach 1.
		return (intsectArea/areaQ)*(intsectArea/area);				
		
	}

	
	private Envelope intersect(Envelope env1, Envelope env2)
	{
		double x1=Math.max(env1.getMinX(),env2.getMinX());
		double x2=Math.min(env1.getMaxX(),env2.getMaxX());
		double y1=Math.max(env1.getMinY(),env2.getMinY());
		double y2=Math.min(env1.getMaxY(),env2.getMaxY());
		return new Envelope(x1,x2,y1,y2);
	}
	
	private double getArea(Envelope e)
	{
		return (e.getMaxX()-e.getMinX())*(e.getMaxY()-e.getMinY());
	}
	
	@Override
	public void initialize(String[] args)
	{		
		areaQ=getArea(query);		
	}
	

}
