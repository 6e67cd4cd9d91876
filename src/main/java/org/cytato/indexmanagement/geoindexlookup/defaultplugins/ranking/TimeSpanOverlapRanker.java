/*
 * Ranks entries by how their StartTime to EndTime span relates to a query span parsed from the two
 * initialize arguments, in epoch milliseconds. Overlapping spans score from 0.5 to 1 and disjoint
 * spans score at most 0.5, so any overlap ranks at least as high as any gap.
 */
package org.cytato.indexmanagement.geoindexlookup.defaultplugins.ranking;

import java.text.ParseException;
import java.util.Calendar;

import org.cytato.indexmanagement.common.DateParser;
import org.cytato.indexmanagement.geo.DataWrapper;
import org.cytato.indexmanagement.geo.GeoIndexField;
import org.cytato.indexmanagement.geo.GeoIndexType;
import org.cytato.indexmanagement.geo.ranking.RankEvaluator;
import org.cytato.indexmanagement.geo.ranking.RankEvaluatorInitializationException;

public class TimeSpanOverlapRanker extends RankEvaluator
{

	private long startTime;
	private long endTime;

	@Override
	public boolean isIndexTypeCompatible(GeoIndexType indexType)
	{
		return (indexType.containsField("StartTime", GeoIndexField.DataType.DATE))
				&& (indexType.containsField("EndTime", GeoIndexField.DataType.DATE));
	}

	@Override
	public double rank(DataWrapper geoData)
	{
		 Long entryStartTime = (Long) geoData.getValue("StartTime");
		 Long entryEndTime = (Long) geoData.getValue("EndTime");
		/*
		 * Disjoint timespans rank below 0.5, shrinking with the gap between them.
		 * Otherwise 0.5 plus half of ( overlap/entry-timespan ) * ( overlap/query-timespan ).
		 */
		 long overlapStartTime = Math.max(entryStartTime, startTime);
		 long overlapEndTime = Math.min(entryEndTime, endTime);
		 if (overlapEndTime < overlapStartTime) {
		 // The gap is in milliseconds. A query of 0..100 and an entry of 120..150 leave a 20 ms
		 // gap, scoring 0.5/20 = 0.025.
		 return 0.5 / (overlapStartTime - overlapEndTime);
		 }
		Long overlapSpan = overlapEndTime - overlapStartTime;
		Long entrySpan = entryEndTime - entryStartTime;
		Long querySpan = endTime - startTime;
		Double querySizeMatchRank = 1.0;
		Double entrySizeMatchRank = 1.0;
        // A zero-length query or entry span leaves the ratio that would divide by it at 1.
        if (querySpan != 0)
        	entrySizeMatchRank =  overlapSpan.doubleValue() / querySpan;

        if (entrySpan != 0)
        	querySizeMatchRank =  overlapSpan.doubleValue() / entrySpan;
		// A query of 0..100 and an entry of 50..150 overlap by 50, so both ratios are 0.5 and the
		// rank is 0.5 + 0.25/2 = 0.625.
		return 0.5 + querySizeMatchRank * entrySizeMatchRank / 2;
	}

	@Override
	public void initialize(String[] args)
			throws RankEvaluatorInitializationException
	{
		try
		{
			Calendar cal = Calendar.getInstance();
			// args[0] is the query start and args[1] its end. A parse failure is rethrown as
			// RankEvaluatorInitializationException.
			cal.setTime(DateParser.parse(args[0]));
			startTime=cal.getTimeInMillis();
			cal.setTime(DateParser.parse(args[1]));
			endTime=cal.getTimeInMillis();
		}
		catch (ParseException e)
		{
			throw new RankEvaluatorInitializationException(e.getMessage());
		}
		
	}

}
