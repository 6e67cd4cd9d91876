/*
 * Keeps index entries whose TimeStamp field falls within a closed time range. initialize parses
 * the two date arguments into epoch milliseconds, and isHit compares each entry's value against
 * them.
 */
package org.cytato.indexmanagement.geoindexlookup.defaultplugins.refinement;

import java.text.ParseException;
import java.util.Calendar;

import org.cytato.indexmanagement.common.DateParser;
import org.cytato.indexmanagement.geo.DataWrapper;
import org.cytato.indexmanagement.geo.GeoIndexField;
import org.cytato.indexmanagement.geo.GeoIndexType;
import org.cytato.indexmanagement.geo.refinement.Refiner;
import org.cytato.indexmanagement.geo.refinement.RefinerInitializationException;

public class TimeStampRefiner  extends Refiner{

	
	private long startTime;
	private long endTime;
	
	@Override
	public boolean isIndexTypeCompatible(GeoIndexType indexType) {		
		return indexType.containsField("TimeStamp", GeoIndexField.DataType.DATE);
	}

	@Override
	public boolean isHit(DataWrapper entry) {
		
		Long timeStamp = (Long)entry.getValue("TimeStamp");			
		// Both bounds are inclusive, so with range [100, 200] stamps 100 and 200 are hits and 201
		// is not.
		return (timeStamp >= startTime && timeStamp <= endTime);		
	}

	@Override
	public void initialize(String[] args) throws RefinerInitializationException {
			
		try{		
			 Calendar cal =Calendar.getInstance();   
			 // args[0] is the range start and args[1] its end, and a ParseException from either
			 // becomes an initialization failure.
			 cal.setTime(DateParser.parse(args[0]));  
			 startTime = cal.getTimeInMillis();  
		
			 cal.setTime(DateParser.parse(args[1]));
			 endTime = cal.getTimeInMillis(); 
		
		} catch (ParseException e){
			throw new RefinerInitializationException (e.getMessage());			
		}
	 	
	}

}
