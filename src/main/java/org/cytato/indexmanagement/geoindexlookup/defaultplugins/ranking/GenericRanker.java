/*
 * Combines three spatial rankers into one score. An object with a non-zero proximity rank scores
 * in the upper third from proximity alone, and any other object falls back to a blend of centroid
 * and area overlap. The sub-rankers are built once, and initialize passes each of them the same
 * inherited settings.
 */
package org.cytato.indexmanagement.geoindexlookup.defaultplugins.ranking;

import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.geo.DataWrapper;
import org.cytato.indexmanagement.geo.GeoIndexType;
import org.cytato.indexmanagement.geo.ranking.RankEvaluator;
import org.cytato.indexmanagement.geo.ranking.RankEvaluatorInitializationException;

public class GenericRanker extends RankEvaluator
{

	static CYTATOLog logger=new CYTATOLog(GenericRanker.class);
	private ProximityRanker proximityRanker;
	private OverlapAreaRanker overlapAreaRanker;
	private OverlapCentroidRanker overlapCentroidRanker;
	
	public GenericRanker()
	{
		proximityRanker=new ProximityRanker();
		overlapAreaRanker=new OverlapAreaRanker();
		overlapCentroidRanker=new OverlapCentroidRanker();
	}
	
	
	@Override
	public boolean isIndexTypeCompatible(GeoIndexType indexType)
	{	
		return true;
	}


	@Override
	public double rank(DataWrapper geoData)
	{
		double proxRank=proximityRanker.rank(geoData);
		// A proxRank of 0.5 gives 2/3 + 0.5/3 ≈ 0.833, so any non-zero proximity lands above 2/3.
		if (proxRank!=0) return 2.0/3+proxRank/3;
		logger.info(overlapCentroidRanker.rank(geoData)+" - "+overlapAreaRanker.rank(geoData) );
		// Both overlap ranks are at most 1, so this sum stays within 0 to 2/3. For example,
		// centroid 0.6 and area 0.3 give 0.2 + 0.1 = 0.3.
		return overlapCentroidRanker.rank(geoData)/3+overlapAreaRanker.rank(geoData)/3;
	}


	@Override
	public void initialize(String[] args)	throws RankEvaluatorInitializationException
	{
		proximityRanker.init(polygon, containmentMethod, reverseSort, indexType,args);
		overlapAreaRanker.init(polygon, containmentMethod, reverseSort, indexType, args);
		overlapCentroidRanker.init(polygon, containmentMethod, reverseSort, indexType, args);
		
	}

}
