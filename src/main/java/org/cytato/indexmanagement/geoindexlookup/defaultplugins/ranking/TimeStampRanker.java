/*
 * Ranks entries by how close their TimeStamp is to a target time parsed from the first initialize
 * argument, scoring the reciprocal of the gap in milliseconds.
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

public class TimeStampRanker extends RankEvaluator
{

	private long targetTime;

	@Override
	public boolean isIndexTypeCompatible(GeoIndexType indexType)
	{
		return (indexType.containsField("TimeStamp", GeoIndexField.DataType.DATE));
	}

	@Override
	public double rank(DataWrapper geoData)
	{
		Long timeStamp=(Long) geoData.getValue("TimeStamp");
		// An entry 1000 ms from the target scores 0.001. An exact match divides by zero and yields
		// positive infinity, the largest possible score.
		return 1/Math.abs((double) (targetTime-timeStamp));		
	}

	@Override
	public void initialize(String[] args)
			throws RankEvaluatorInitializationException
	{
		try
		{
			Calendar cal=Calendar.getInstance();
			cal.setTime(DateParser.parse(args[0]));
			// A parse failure surfaces as RankEvaluatorInitializationException.
			targetTime=cal.getTimeInMillis();
		}
		catch (ParseException e)
		{
			throw new RankEvaluatorInitializationException(e.getMessage());
		}
	}

}
