/*
 * Filters index entries by how their StartTime/EndTime span relates to a query span given as two
 * date strings. initialize must run first: it parses both bounds into epoch milliseconds and may
 * read an InclusionType name. isHit then compares each entry's span with those fields in the
 * chosen mode.
 */
package org.cytato.indexmanagement.geoindexlookup.defaultplugins.refinement;

import java.text.ParseException;
import java.util.Calendar;

import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.common.DateParser;
import org.cytato.indexmanagement.geo.DataWrapper;
import org.cytato.indexmanagement.geo.GeoIndexField;
import org.cytato.indexmanagement.geo.GeoIndexType;
import org.cytato.indexmanagement.geo.InclusionType;
import org.cytato.indexmanagement.geo.refinement.Refiner;
import org.cytato.indexmanagement.geo.refinement.RefinerInitializationException;

public class TimeSpanRefiner extends Refiner{

	static CYTATOLog logger = new CYTATOLog(TimeSpanRefiner.class);
	
	private long startTime;
	private long endTime;
	/**
	 * Intersect stays the mode when initialize receives only two arguments.
	 */
	private InclusionType temporalInclusion = InclusionType.intersect;

	@Override
	public boolean isIndexTypeCompatible(GeoIndexType indexType) {		
		// isHit reads both fields, so the index type must declare each as DATE.
		return (indexType.containsField("StartTime", GeoIndexField.DataType.DATE) && indexType.containsField("EndTime", GeoIndexField.DataType.DATE));		
	}

	@Override
	public boolean isHit(DataWrapper entry) {
		
		try{
			Long start = (Long) entry.getValue("StartTime");
			Long end = (Long)entry.getValue("EndTime");
			
			// A missing bound cannot be compared, so the entry is kept rather than dropped.
			if(start==null || end==null){
				logger.warn("start: "+start +", end: " +end+". One of them was null so the entry is considered to be a hit");
				return true;
			}else{
								
				// Times are stored as Long milliseconds.
				long entryStartTime = start;
				long entryEndTime =  end;
				
				
				switch (temporalInclusion){
				// The entry span must lie within the query span: with query [100, 200], entry
				// [120, 180] is a hit and [150, 250] is not.
				case contains : return (entryStartTime >= startTime && entryEndTime <= endTime);
				// This is the reverse of contains: the entry must cover the whole query span, so
				// entry [50, 250] matches query [100, 200].
				case inside: return (entryStartTime <= startTime && entryEndTime >= endTime);	
				
				default :{
					// The entry span must overlap [startTime, endTime], bounds inclusive.
					return (entryStartTime <= endTime && entryEndTime >= startTime);
				}
				
				
				}
					
			}	
	
		} catch(NumberFormatException e){
			logger.warn("NumberFormatException for entry with ID: "+entry.getID()+
					", entry.getValue(StartTime): "+entry.getValue("StartTime")+", entry.getValue(EndTime): "+entry.getValue("EndTime")+
					"exception: ",e);
			// An entry whose times cannot be read as numbers is excluded.
			return false;
		}
	}

	@Override
	public void initialize(String[] args) throws RefinerInitializationException {
	
		try{		
			logger.trace("start time arg: "+ args[0]);
			 Calendar cal =Calendar.getInstance();   
			 // args[0] and args[1] must both be present and parseable, and a ParseException from
			 // either becomes an initialization failure.
			 cal.setTime(DateParser.parse(args[0]));  
			 startTime = cal.getTimeInMillis();  
			 logger.trace("start arg: "+startTime);
			 
			 logger.trace("start time arg: "+ args[1]);		
			 cal.setTime(DateParser.parse(args[1]));
			 endTime = cal.getTimeInMillis(); 
			 logger.trace("start arg: "+endTime);

		} catch (ParseException e){
			throw new RefinerInitializationException (e.getMessage());			
		}
	 	
		// The optional third argument must name an InclusionType constant exactly; any other text
		// makes valueOf throw, which is wrapped.
		if(args.length > 2){
			try{
				temporalInclusion = InclusionType.valueOf(args[2]);
			} catch(Exception e){
				throw new RefinerInitializationException(e.getMessage());
			}
		}
	}
}
