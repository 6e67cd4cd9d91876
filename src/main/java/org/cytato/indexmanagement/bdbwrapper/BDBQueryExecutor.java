/*
 * Runs range and equality queries over per-key index databases on its own thread: run parses each
 * query into one exact value, or at most one lower and one upper bound, per key, scans each key's
 * database between those bounds, and streams the matching main-database documents to a record
 * writer. Both query forms, a list of SingleTerm conditions and a "GET ... AND ... ORDERBY ..."
 * string, pass each condition to checkAndStore, which tightens bounds and rejects contradictory
 * ones so that query is skipped. One ResultsIdentifierSet and one sent-record counter span all
 * queries of a run. The TestLocally methods repeat the bound logic with plain string comparison
 * and no index lookups.
 */
package org.cytato.indexmanagement.bdbwrapper;

import com.sleepycat.bind.tuple.FloatBinding;
import com.sleepycat.bind.tuple.IntegerBinding;
import com.sleepycat.bind.tuple.StringBinding;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.OperationStatus;

import gr.uoa.di.madgik.grs.buffer.IBuffer.Status;
import gr.uoa.di.madgik.grs.events.KeyValueEvent;
import gr.uoa.di.madgik.grs.record.GenericRecord;
import gr.uoa.di.madgik.grs.record.field.Field;
import gr.uoa.di.madgik.grs.record.field.StringField;
import gr.uoa.di.madgik.grs.writer.RecordWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.bdbwrapper.BDBGcqlQueryContainer.SingleTerm;
import org.cytato.indexmanagement.common.ForwardIndexField.DataType;
import org.cytato.indexmanagement.common.ForwardIndexType;
import org.cytato.indexmanagement.common.IndexException;
import org.cytato.indexmanagement.common.IndexType;
import org.cytato.indexmanagement.common.XMLTokenReplacer;
import org.cytato.indexmanagement.common.dupelimination.ResultsIdentifierSet;

/**
 * Runs each query of the list in turn against the per-key databases, intersects the matching
 * document ids, looks each id up in the main database and writes one record per surviving document
 * to the writer. keyPositions maps a key name to its position in the parallel keyTypes, db and
 * comparator arrays.
 */
public class BDBQueryExecutor extends Thread{
	static CYTATOLog logger = new CYTATOLog(BDBQueryExecutor.class);	
	/**
	 * Every parser uses this to reject a key that has no index, and run and compare use it to find
	 * the key's slot.
	 */
	private HashMap<String, Integer> keyPositions;
	/**
	 * The key field's data type picks the binding used to encode bounds and decode scanned keys,
	 * and the parsing used to compare terms.
	 */
	private ForwardIndexType[] keyTypes;
	/**
	 * Each entry maps an encoded key value to a document id string; getNextNoDup in run shows that
	 * one key value may hold several ids.
	 */
	private Database[] db;
	/**
	 * Maps a document id to the stored document; run throws for an id found in a key database but
	 * missing here.
	 */
	private Database dbMain;
	/**
	 * Compares raw key bytes; run uses it to test a strict lower bound and the upper bound during
	 * a scan.
	 */
	private Comparator[] comparator;
	/**
	 * Only the values are used: each names a presentation field whose value becomes one record
	 * field, in map order.
	 */
	private LinkedHashMap<String, String> projections;
	/**
	 * When true, records hold only projection values and are deduplicated by their combined text;
	 * otherwise by collection language and ObjectID.
	 */
	private boolean distinct=false;
	/**
	 * Each element is either an ArrayList of SingleTerm conditions or a query string; any other
	 * type ends run while parsing.
	 */
	private ArrayList<?> queries=null;
	/**
	 * Receives records and result-count events; run closes it unless its status is Dispose.
	 */
	private RecordWriter<GenericRecord> rsWriter;
	/**
	 * Tokens of the string query syntax, e.g. GET a >= "5" AND b = "x" ORDERBY a; the three
	 * relation tokens also tag the stored bounds in checkAndStore.
	 */
	static final String delimiter = " AND ";
	static final String orderBy = " ORDERBY ";
	static final String prefix = "GET ";
	static final String gt = ">";
	static final String lt = "<";
	static final String eq = "=";
	/**
	 * A wildcard is accepted only as an equality value and then means the key's whole range.
	 */
	static final String wild = "*";		
	/**
	 * Each quoted term is swapped for this placeholder before splitting, so spaces, AND or
	 * relation signs inside quotes cannot break the split.
	 */
	static final String termReplacer = "$";
	static final String termContainer = "\"";
	/**
	 * Seconds each put may wait before run checks the writer status and tries again.
	 */
	private final static long RSTIMEOUT=10; 

	/**
	 * Stores the given references as they are; no database is read until run.
	 */
	public BDBQueryExecutor(HashMap<String, Integer> keyPositions,
			ForwardIndexType[] keyTypes, Database[] db, Database dbMain,
			Comparator[] comparator, ArrayList<?> queries,RecordWriter<GenericRecord> rsWriter,LinkedHashMap<String, String> projections,boolean distinct) {
		this.keyPositions = keyPositions;
		this.keyTypes = keyTypes;
		this.db = db;
		this.dbMain = dbMain;
		this.comparator = comparator;
		this.rsWriter=rsWriter;
		this.queries=queries;
		this.projections=projections;
		this.distinct=distinct;
	}

	/**
	 * Handles queries in list order. A query whose bounds contradict is skipped, and any failure
	 * after parsing is logged before the next query starts. The final count event and close happen
	 * once after the loop, or earlier when the writer is no longer open.
	 */
	public void run()
	{
		// Counts records actually put, over all queries; it feeds both the progress and the final
		// count events.
		long resultsRetrieved=0;
		// Created once per run, so duplicates are suppressed across all queries and not only
		// within one.
		ResultsIdentifierSet resultsIdSet = new ResultsIdentifierSet();		
		for (Object query:queries){
			logger.debug(" >>> process Query");
			logger.debug("Query received: "+query);
			//key name -> stored bounds as (type, equals, term) triples
			LinkedHashMap<String, ArrayList<String>> keyNames = new LinkedHashMap<String, ArrayList<String>>();
			// Only parseStringQuery fills this, with at most the one ORDERBY key name.
			ArrayList<String> orderedList = new ArrayList<String>();
			try {
				// Unchecked cast: the list elements are taken to be SingleTerm.
				if (query instanceof ArrayList<?>)
				{
					// false means two conditions on one key contradict, so no document can match
					// and no scan is made.
					if(!(parseQuery((ArrayList<SingleTerm>)query,keyNames, orderedList)))continue;
		
				}else if(query instanceof String)
				{
					if (!(parseStringQuery((String)query,keyNames, orderedList)))continue;
				}else
					throw new Exception("Unsupported type of queries");
			} catch (Exception e) {
				logger.error("exception while parsing: ",e);
				// Leaves run at once, without emitting the final count or closing the writer.
				return;
			} 
			// Only the first ORDERBY key is used.
			String ordered=null;
			if(orderedList.size()>0)
				ordered=orderedList.get(0);
			try{	
				// ids and pairs get one entry per key in keyNames order, so j is the same index in
				// both until ids is sorted.
				ArrayList<HashSet<String>> ids = new ArrayList<HashSet<String>>(keyNames.size());
				ArrayList<LinkedHashMap<String, String>> pairs = new ArrayList<LinkedHashMap<String, String>>(keyNames.size());

				Iterator<String> iter = keyNames.keySet().iterator();
				// Index in pairs of the ordering key; stays null without ORDERBY.
				Integer order = null;
				int j = 0;
				//for each keyname
				while (iter.hasNext()) {
					// greater holds the lower bound and lower the upper bound; null means no limit
					// on that side, and each flag says whether the bound value itself matches.
					DatabaseEntry greater = null;
					DatabaseEntry lower = null;
					boolean gequal = false;
					boolean lequal = false;
					String keyName = iter.next();
					if(ordered != null && ordered.equals(keyName))
						order = j;
					Integer pos = keyPositions.get(keyName);
					ArrayList<String> args = keyNames.get(keyName);
					int index =0;
					boolean breakLoop = false;
					// args holds one (type, equals, term) triple or, for a range, two. The loop
					// condition holds only after the first pass and with six entries, so a second
					// triple is read only when it exists; an equality triple stops the loop at
					// once.
					do{
						if (args.get(index).equals(gt)) {
							greater = new DatabaseEntry();						
							// Bounds are encoded with the same bindings the scan loop uses to
							// decode keys, so the comparator sees bound and key in one byte form.
							if (keyTypes[pos].getKeyField().getDataType() == DataType.DATE)
								greater.setData((BDBWrapper.convertToDate(args.get(index+2), keyTypes[pos].getKeyField().getDataTypeFormat())).getBytes());
							else if (keyTypes[pos].getKeyField().getDataType() == DataType.FLOAT)
								FloatBinding.floatToEntry(BDBWrapper.convertToFloat(args.get(index+2)), greater);
							else if (keyTypes[pos].getKeyField().getDataType() == DataType.INT)
								IntegerBinding.intToEntry(BDBWrapper.convertToInt(args.get(index+2)), greater);
							else if (keyTypes[pos].getKeyField().getDataType() == DataType.STRING)
								StringBinding.stringToEntry(args.get(index+2), greater);

							// The entry after the type is "1" for an inclusive bound and "0" for a
							// strict one.
							if (args.get(index+1).equals("1"))
								gequal = true;
							else
								gequal = false;
						} else if (args.get(index).equals(lt)) {
							lower = new DatabaseEntry();
							if (keyTypes[pos].getKeyField().getDataType() == DataType.DATE)
								lower.setData((BDBWrapper.convertToDate(args.get(index+2), keyTypes[pos].getKeyField().getDataTypeFormat())).getBytes());
							else if(keyTypes[pos].getKeyField().getDataType() == DataType.FLOAT)
								FloatBinding.floatToEntry(BDBWrapper.convertToFloat(args.get(index+2)), lower);
							else if(keyTypes[pos].getKeyField().getDataType() == DataType.INT)
								IntegerBinding.intToEntry(BDBWrapper.convertToInt(args.get(index+2)), lower);
							else if(keyTypes[pos].getKeyField().getDataType() == DataType.STRING)
								StringBinding.stringToEntry(args.get(index+2), lower);

							if (args.get(index+1).equals("1"))
								lequal = true;
							else
								lequal = false;
						} else if (args.get(index).equals(eq)) {
							// A wildcard equality has equals "0" and sets no bound, so the whole
							// key database is scanned; an exact value becomes one inclusive entry
							// used as both lower and upper bound.
							if (args.get(index+1).equals("1")) {
								greater = new DatabaseEntry();
								if (keyTypes[pos].getKeyField().getDataType() == DataType.DATE)
									greater.setData((BDBWrapper.convertToDate(args.get(index+2), keyTypes[pos].getKeyField().getDataTypeFormat())).getBytes());
								else if(keyTypes[pos].getKeyField().getDataType() == DataType.FLOAT)
									FloatBinding.floatToEntry(BDBWrapper.convertToFloat(args.get(index+2)), greater);
								else if(keyTypes[pos].getKeyField().getDataType() == DataType.INT)
									IntegerBinding.intToEntry(BDBWrapper.convertToInt(args.get(index+2)), greater);
								else if (keyTypes[pos].getKeyField().getDataType() == DataType.STRING)
									StringBinding.stringToEntry(args.get(index+2), greater);
								lower = greater;
								gequal = true;
								lequal = true;
							}
							breakLoop = true;
						}

						if (breakLoop)
							break;

						index += 3;

					} while (index == 3 && args.size() == 6);

					//check db
					DatabaseEntry keyValue = new DatabaseEntry();
					DatabaseEntry bindKey = new DatabaseEntry();	           		
					Object key = null;
					OperationStatus opSt = OperationStatus.SUCCESS;
					// Opened without a transaction and closed on both the normal and the failure
					// path.
					Cursor cursor = db[pos].openCursor(null, null);
					try{
						// getSearchKeyRange moves to the smallest key not below the bound and puts
						// that actual key in keyValue; with no lower bound, getNext on a fresh
						// cursor starts at the first entry.
						if (greater != null) {
							keyValue.setData(greater.getData());
							opSt = cursor.getSearchKeyRange(keyValue, bindKey, null);
							// For a strict lower bound, getNextNoDup skips every duplicate of an
							// exactly matching key. Example: keys 5, 5, 7 with > 5 start the scan
							// at 7.
							if (!gequal && opSt == OperationStatus.SUCCESS)
								if (comparator[pos].compare(keyValue.getData(), greater.getData()) == 0)
									opSt = cursor.getNextNoDup(keyValue, bindKey, null);           			
						} else
							opSt = cursor.getNext(keyValue, bindKey, null);

						HashSet<String> set = new HashSet<String>();
						LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
						
						// Continues while entries remain and the key is below the upper bound, or
						// equal to it only when that bound is inclusive. Example: with upper 10
						// the scan stops at the first 10 if strict, after the last 10 if
						// inclusive.
						while (((opSt == OperationStatus.SUCCESS)) && 
								((lower == null) ||
										( ((comparator[pos].compare(keyValue.getData(), lower.getData()) <= 0)) && 
												( (comparator[pos].compare(keyValue.getData(), lower.getData()) != 0) || lequal )))) {								
							// The entry's data is the document id.
							String id = StringBinding.entryToString(bindKey);
							if (keyTypes[pos].getKeyField().getDataType() == DataType.DATE)
								key = CustomDate.toCustomDate(keyValue.getData());
							else if (keyTypes[pos].getKeyField().getDataType() == DataType.FLOAT)
								key = FloatBinding.entryToFloat(keyValue);
							else if (keyTypes[pos].getKeyField().getDataType() == DataType.INT)
								key = IntegerBinding.entryToInt(keyValue);
							else if (keyTypes[pos].getKeyField().getDataType() == DataType.STRING)
								key = StringBinding.entryToString(keyValue);
							// The decoded key becomes text through toString and XMLResolve before
							// it is put into the key element.
							String resolvedKey=XMLTokenReplacer.XMLResolve(key.toString());
							// An id found several times under this key collects one key element
							// per entry, in scan order.
							String keyString = map.get(id);
							if (keyString == null) {
				            	keyString = "";
				            }
							keyString = keyString + "<key><keyname>" + keyName + "</keyname>" + "<keyvalue>" + resolvedKey + "</keyvalue>" + "</key>";                 
				            map.put(id, keyString);
				            set.add(id);
							logger.debug("Found key/id:" + resolvedKey + "/" + id + " for keyname:" + keyName);
							opSt = cursor.getNext(keyValue, bindKey, null);  
						}
						// Added even when empty, so a key that matched nothing empties the
						// intersection.
						ids.add(set);
						pairs.add(map);
							
						cursor.close();					            
						j++;
					}catch(Exception e){
						// Closed before rethrowing; the outer catch then logs the failure and
						// moves on to the next query.
						cursor.close();
						throw e;
					}
				}
				
				// sort id sets by size, smallest first
				Collections.sort(ids, new Comparator<HashSet<String>>()
				{   
					// Set sizes are never negative, so the difference cannot overflow.
					public int compare(HashSet<String> a, HashSet<String> b) {
						return a.size() - b.size();
					}           
				});

				// perform intersection
				HashSet<String> intersection = ids.get(0);
				// intersection is the smallest set itself, changed in place, which keeps each
				// retainAll small. With no keys at all, ids.get(0) throws and the query ends in
				// the outer catch.
				for (int i = 1; i < ids.size(); i++) {
					intersection.retainAll(ids.get(i));
				}		

				// merge key strings into a master map, starting from the ordering key
				int next = 0;
				// The ordering key's map is taken first because masterMap keeps its insertion
				// order, which is that key's ascending scan order, and documents are later sent in
				// that order.
				boolean firstStep = true;
				if (ordered != null) {
					next = order;
				}
				
				LinkedHashMap<String,String> masterMap = null;

				// Each pairs index is merged once: first the ordering key or index 0, then the
				// rest in order, skipping the ordering key. Example with order 2 and four keys: 2,
				// 0, 1, 3.
				for (int i = 0; i < pairs.size(); i++){					
					if (firstStep) {
						// masterMap is that key's own map, trimmed in place to the intersection.
						masterMap = pairs.get(next);
						Iterator<String> valueIter = masterMap.keySet().iterator();
						while (valueIter.hasNext()) {
							if (!intersection.contains(valueIter.next())) {
								valueIter.remove();
							}
						}
						// After a leading index 0 the walk resumes at 1, otherwise at 0.
						if (next != 0) {
							next = 0;
						} else {
							next = 1;
						}
						firstStep = false;
					} else {
						// Every intersection id is already in masterMap, since each map holds
						// exactly the ids of its key's set.
						Iterator<String> valueIter = intersection.iterator();
						while (valueIter.hasNext()) {
							String id = valueIter.next();
							if (pairs.get(next).containsKey(id)) {
								String keyString = pairs.get(next).get(id);
								masterMap.put(id, masterMap.get(id) + keyString);
								logger.debug("Added key:" + keyString  + " for id:" + id);
							}
								
						}
						next++;
						// Skips the ordering key, merged in the first step; without ORDERBY the
						// short-circuit keeps the null order from being compared.
						if (ordered != null && next == order) {
							next++;
						}						
					}
				}
							
				//communicate docs
				Iterator<String> valueIter = masterMap.keySet().iterator();
				// Documents are read and sent in masterMap order.
				while (valueIter.hasNext()){                   	
					DatabaseEntry idEntry = new DatabaseEntry();
					DatabaseEntry dataEntry = new DatabaseEntry();
					String id = valueIter.next();
					String key = masterMap.get(id);
					StringBinding.stringToEntry(id, idEntry);                   	
					
					
					// A missing main entry ends the whole query in the outer catch; records
					// already put stay sent.
					if (dbMain.get(null, idEntry, dataEntry, null) == OperationStatus.NOTFOUND){
						logger.error("Reference to actual data not found. Index is corrupted!");
						throw new Exception("Reference to actual data not found. Index is corrupted!");
					}
					// The stored value is unwrapped and its XML tokens resolved before
					// presentation fields are read from it.
					String data=BDBWrapper.extractValueFromEntry(StringBinding.entryToString(dataEntry));
					//now resolve
					String stringXML=XMLTokenReplacer.XMLResolve(data);
					
					HashMap<String,String> fieldsPresentable=BDBWrapper.getPresentationFieldsFromXML(stringXML);					                    		
					//write to RS
					if (rsWriter.getStatus() != Status.Open){
						rsWriter.emit(new KeyValueEvent("resultsNumberFinal","" + resultsRetrieved));
						if (rsWriter.getStatus() != Status.Dispose)
							rsWriter.close();
						return;
					}
					boolean canSend = false;
					GenericRecord rec = null;					
					// Distinct mode judges duplicates by the projected values, and a null record
					// means this combination was already accepted.
					if (this.distinct) {
						
						rec = createRecordFromDistinctProjections(fieldsPresentable, resultsIdSet);
						if (rec != null) {
							canSend = true;
						}
						
					} else {
						rec = createRecordFromProjections(fieldsPresentable);	
						// Here the record is built before the check, and duplicates are judged by
						// collection language and ObjectID rather than by projected values.
						canSend = resultsIdSet.canSend(fieldsPresentable.get("gDocCollectionLang"), fieldsPresentable.get("ObjectID"));
					}
					
					if(canSend){
						resultsRetrieved++;
						// IndexType.sendIndication decides, from the running count, when a
						// progress event goes out.
						if (IndexType.sendIndication(resultsRetrieved))
							rsWriter.emit(new KeyValueEvent("resultsNumber","" + resultsRetrieved));
						// put returns false on timeout; it is retried every RSTIMEOUT seconds for
						// as long as the writer stays open.
						while(!rsWriter.put(rec,RSTIMEOUT,TimeUnit.SECONDS)){
							if(rsWriter.getStatus()!=Status.Open){
								rsWriter.emit(new KeyValueEvent("resultsNumberFinal","" + resultsRetrieved));
								if (rsWriter.getStatus() != Status.Dispose)
									rsWriter.close();
								return;
							}
						}	
					}	
				}
			}catch (Exception e){
				// The next query still runs; records already sent are not withdrawn.
				logger.error(" *** exception in process Query: ",e);
			}
			logger.debug(" <<< process Query");
		}	
		// Runs once after the last query, and not at all when run returned early.
		try {
	           rsWriter.emit(new KeyValueEvent("resultsNumberFinal","" + resultsRetrieved));
	           if (rsWriter.getStatus() != Status.Dispose)
	              rsWriter.close();
	        }
	        catch (Exception e) {
	           logger.error("could not close RSWriter",e);
	        }
		logger.debug(" <<< processed All Queries");
	}

	/**
	 * Returns null when resultsIdSet refuses the combined projection text under the DISTINCT tag.
	 * Values are trimmed only for that key, each followed by a dash, so "A " and "B" give "A-B-"
	 * while the record keeps "A " as it was.
	 */
	private GenericRecord createRecordFromDistinctProjections(HashMap<String,String> fieldsPresentable, ResultsIdentifierSet resultsIdSet) {

		GenericRecord rec = new GenericRecord();
		ArrayList<Field> fields= new ArrayList<Field>();
		
		StringBuilder concatProjections = new StringBuilder();		
		//send projections
		Entry<String, String> current;
		for(Iterator<Entry<String, String>> iter1=projections.entrySet().iterator();iter1.hasNext();){
			current = iter1.next();
			String proj = current.getValue();
			String value=fieldsPresentable.get(proj);
			if(value==null)
				value="";
			
			concatProjections.append(value.trim()).append("-");
			fields.add(new StringField(value));					
		}		
		
		// Only a combination that canSend accepts yields a record.
		if (resultsIdSet.canSend("DISTINCT", concatProjections.toString())) {
			rec.setFields(fields.toArray(new Field[fields.size()]));
			return rec;
		} else {
			return null;
		}				
	}
	
	/**
	 * The first field is ObjectID, then one field per projection in map order, so a projection's
	 * field index is its position plus one; a missing value becomes an empty string and a missing
	 * ObjectID the placeholder text.
	 */
	private GenericRecord createRecordFromProjections(HashMap<String,String> fieldsPresentable) {
	
		GenericRecord rec = new GenericRecord();
		ArrayList<Field> fields= new ArrayList<Field>();	
		
		String id=fieldsPresentable.get("ObjectID");
		if(id==null)
			id="NoDocID";
		fields.add(new StringField(id));
		logger.trace("returning doc with ID: "+ id);
		//also send projections
		Entry<String, String> current;
		for(Iterator<Entry<String, String>> iter1=projections.entrySet().iterator();iter1.hasNext();){
			current = iter1.next();
			String proj = current.getValue();
			String value=fieldsPresentable.get(proj);
			if(value==null)
				value="";
			fields.add(new StringField(value));					
		}		
		rec.setFields(fields.toArray(new Field[fields.size()]));
		return rec;						
	}	
	
	//parses a gcql query structure in the form of an ArrayList<SingleTerm>.
	private boolean parseQuery(ArrayList<SingleTerm> query, LinkedHashMap<String, ArrayList<String>> keyNames, ArrayList<String> orderedList) throws Exception{
		//process conditions and get key names
		for (SingleTerm condition : query) {
			// Relations are matched by prefix for > and <, so any relation starting with either
			// sign is a bound, inclusive unless it is the bare sign; = must match exactly, and
			// other relations are ignored. orderedList is not filled here.
			logger.trace("Condition - Field: " + condition.getField() + ", Relation: " +
					condition.getRelation() + ", Value: " + condition.getValue());

			if (condition.getRelation().startsWith(gt)) {
				String keyName = condition.getField();
				// An unknown key aborts the whole parse with IndexException, which ends run.
				if (keyPositions.get(keyName) == null)
					throw new IndexException("keyName: " + keyName +
							" was not declared when the constructor was called. " +
					"There is no index for this keyName");

				String type;
				String equals;
				String term;				
				// Reuses the triples already stored for this key, so checkAndStore can merge
				// several conditions on one key.
				ArrayList<String> args = keyNames.get(keyName);
				if (args == null) {
					args = new ArrayList<String>(3);
				}
				type = gt;
				if (!(condition.getRelation().equals(gt))) {
					equals = "1";
					String bound = condition.getValue();
					// A wildcard cannot serve as a range bound and is rejected.
					if (bound.equals(wild))
						throw new Exception("for a non equality condition the wildcard is used ");
					else
						term = bound;
				} else {
					equals = "0";
					String bound = condition.getValue();
					if (bound.equals(wild))
						throw new Exception("for a non equality condition the wildcard is used: ");
					else
						term = bound;
				}
				try {
					// false means the new bound contradicts earlier ones on this key.
					if (!(checkAndStore(keyName, args, type, equals, term))) {
						logger.info("Contradicting new bound for keyName: " +keyName + ", Type, equals, term: " + type + ", " + equals + ", " + term);
						return false;
					}
				} catch (Exception e) {
					// Any failure inside checkAndStore, such as a term that does not parse as the
					// key's type, is rethrown wrapped.
					logger.fatal("Something that was not predicted happened: ", e);
					throw new Exception("Something that was not predicted happened: ", e);
				}
				logger.debug("Stored condition for keyName: " + keyName + ", term: " + term);
				// Putting an existing key again keeps its first position in the LinkedHashMap, so
				// keys stay in the order they were first mentioned.
				keyNames.put(keyName, args);				

			} else if (condition.getRelation().startsWith(lt)) {
				String keyName = condition.getField();
				if (keyPositions.get(keyName) == null)
					throw new IndexException("keyName: " + keyName +
							" was not declared when the constructor was called. " +
					"There is no index for this keyName");

				String type;
				String equals;
				String term;				
				ArrayList<String> args = keyNames.get(keyName);
				if (args == null) {
					args = new ArrayList<String>(3);
				}
				type = lt;
				// Inclusive when the relation is more than the bare < sign.
				if (!(condition.getRelation().equals(lt))) {
					equals = "1";
					String bound = condition.getValue();
					if (bound.equals(wild))
						throw new Exception("for a non equality condition the wildcard is used");
					else
						term = bound;
				} else {
					equals = "0";
					String bound = condition.getValue();
					if (bound.equals(wild))
						throw new Exception("for a non equality condition the wildcard is used");
					else
						term = bound;
				}
				try {
					if (!(checkAndStore(keyName, args, type, equals, term))) {
						logger.info("Contradicting new bound for keyName: " + keyName + ", Type, equals, term: " + type + ", " + equals + ", " + term);
						return false;
					}
				} catch (Exception e) {
					logger.fatal("Something that was not predicted happened: ", e);
					throw new Exception("Something that was not predicted happened: ", e);
				}
				logger.debug("Stored condition for keyName: " + keyName + ", term: " + term);
				keyNames.put(keyName, args);				

			} else if(condition.getRelation().equals(eq)) {
				String keyName = condition.getField();
				if (keyPositions.get(keyName) == null)
					throw new IndexException("keyName: " + keyName +
							" was not declared when the constructor was called. " +
					"There is no index for this keyName");

				String type;
				String equals;
				String term;				
				ArrayList<String> args = keyNames.get(keyName);
				if (args == null) {
					args = new ArrayList<String>(3);
				}
				type = eq;	

				// A wildcard value is stored with equals "0", which run reads as no bound at all.
				String bound = condition.getValue();	
				if (bound.equals(wild)){
					equals = "0";
					term = bound;
				}
				else{
					equals = "1";
					term = bound;
				}

				try {
					if (!(checkAndStore(keyName, args, type, equals, term))) {
						logger.info("Contradicting new bound for keyName: " + keyName +", Type, equals, term: " + type + ", " + equals + ", " + term);
						return false;
					}
				} catch (Exception e) {
					logger.fatal("Something that was not predicted happened: ", e);
					throw new Exception("Something that was not predicted happened: ", e);
				}
				logger.debug("Stored condition for keyName: " + keyName + ", term: " + term);
				keyNames.put(keyName, args);
			}
		}
		return true;
	}
	//end of parseQuery
	
	// parses a gcql query structure in the form of a String
	private boolean parseStringQuery(String query, LinkedHashMap<String, ArrayList<String> > keyNames, ArrayList<String> orderedList) throws Exception{	
		// Expected shape: GET, then conditions joined by AND, then an optional trailing ORDERBY
		// key; each value is quoted except a bare * wildcard.
		Vector<String> conditions = new Vector<String>();					
		StringBuffer q = new StringBuffer(query.trim());
		String ordered=null;
		// The prefix must open the trimmed query; the delete below then strips it.
		if (q.indexOf(prefix) != 0)
			throw new Exception("Prefix:" + prefix + " is missing - Invalid query expression: " + query);
		q.delete(0, q.indexOf(prefix) + prefix.length());
		// An odd count of quote characters means some term is not closed.
		if(BDBWrapper.numberOfChars(q.toString(), termContainer) % 2 == 1)
			throw new Exception("Unmatched " + termContainer + " character - Invalid query expression: " + query);

		//replace terms
		int current = q.indexOf(termContainer);
		ArrayList<String> terms = new ArrayList<String>();
		int current2;
		// Each pass replaces the leftmost quoted term, quotes included, with the placeholder and
		// keeps its text. Example: a >= "5" AND b = "x" becomes a >= $ AND b = $ with terms 5 and
		// x.
		while (current != -1) {
			current2 = q.indexOf(termContainer, current+1);
			terms.add(q.substring(current+1, current2));
			q.delete(current, current2+1);
			q.insert(current, termReplacer);
			current = q.indexOf(termContainer);
		}
		logger.debug("Query after replacing terms: " + q);

		//remove ordering
		if (q.indexOf(orderBy) != -1) {
			// Everything after ORDERBY is read as one key name and the query is cut there, so
			// ORDERBY must come last.
			ordered = q.substring(q.indexOf(orderBy) + orderBy.length()).trim();
			orderedList.add(ordered);
			q.delete(q.indexOf(orderBy), q.length());
			if (keyPositions.get(ordered) == null)
				throw new IndexException("keyName: " + ordered +
						" was not declared when the constructor was called. " +
				"There is no index for this keyName");
		}
		logger.debug("Query after removing orderby: " + q);
		
		//split into keynames
		while (q.indexOf(delimiter) != -1) {
			// Example: a >= $ AND b = $ yields the conditions "a >= $" and "b = $".
			conditions.add(q.substring(0, q.indexOf(delimiter)).trim());
			q.delete(0, q.indexOf(delimiter) + delimiter.length());
		}
		conditions.add(q.toString().trim());

		//process conditions and get key names
		for (int i = 0; i < conditions.size(); i++) {
			// The tests run in the order >, <, =, so a condition with >= or <= is read as a bound
			// and never as an equality.
			if (conditions.get(i).indexOf(gt) == -1 && conditions.get(i).indexOf(lt) == -1 && conditions.get(i).indexOf(eq) == -1)
				throw new Exception("Invalid query expression: " + query);

			if (conditions.get(i).indexOf(gt) != -1) {
				String keyName = conditions.get(i).substring(0, conditions.get(i).indexOf(gt)).trim();
				if (keyPositions.get(keyName) == null)
					throw new IndexException("keyName: " + keyName +
							" was not declared when the constructor was called. " +
					"There is no index for this keyName");

				String type;
				String equals;
				String term;				
				ArrayList<String> args = keyNames.get(keyName);
				if (args == null) {
					args = new ArrayList<String>(3);
				}
				type = gt;
				// The character right after > decides inclusiveness: = makes the bound inclusive.
				if (conditions.get(i).substring(conditions.get(i).indexOf(gt) + gt.length(), conditions.get(i).indexOf(gt) + gt.length() + eq.length()).equals(eq)) {
					equals = "1";
					// The text after the relation is only checked for a wildcard; the term itself
					// is the next unused quoted term, since quotes and conditions are both taken
					// left to right.
					String bound = conditions.get(i).substring(conditions.get(i).indexOf(gt) + gt.length() + eq.length()).trim();
					if (bound.equals(wild))
						throw new Exception("for a non equality condition the wildcard is used: " + conditions.get(i));
					else
						term = terms.remove(0);
				} else {
					equals = "0";
					String bound = conditions.get(i).substring(conditions.get(i).indexOf(gt) + gt.length()).trim();
					if (bound.equals(wild))
						throw new Exception("for a non equality condition the wildcard is used: " + conditions.get(i));
					else
						term = terms.remove(0);
				}
				try {
					if (!(checkAndStore(keyName, args, type, equals, term))) {
						logger.info("Contradicting new bound for keyName: " +keyName + ", Type, equals, term: " + type + ", " + equals + ", " + term);
						return false;
					}
				} catch (Exception e) {
					logger.fatal("Something that was not predicted happened: ", e);
					throw new Exception("Something that was not predicted happened: ", e);
				}
				logger.debug("Stored condition for keyName: " + keyName + ", term: " + term);
				keyNames.put(keyName, args);				

			} else if (conditions.get(i).indexOf(lt) != -1) {
				String keyName = conditions.get(i).substring(0, conditions.get(i).indexOf(lt)).trim();
				if (keyPositions.get(keyName) == null)
					throw new IndexException("keyName: " + keyName +
							" was not declared when the constructor was called. " +
					"There is no index for this keyName");

				String type;
				String equals;
				String term;				
				ArrayList<String> args = keyNames.get(keyName);
				if (args == null) {
					args = new ArrayList<String>(3);
				}
				type = lt;
				if (conditions.get(i).substring(conditions.get(i).indexOf(lt) + lt.length(), conditions.get(i).indexOf(lt) + lt.length() + eq.length()).equals(eq)) {
					equals = "1";
					String bound = conditions.get(i).substring(conditions.get(i).indexOf(lt) + lt.length() + eq.length()).trim();
					if (bound.equals(wild))
						throw new Exception("for a non equality condition the wildcard is used: " + conditions.get(i));
					else
						term = terms.remove(0);
				} else {
					equals = "0";
					String bound = conditions.get(i).substring(conditions.get(i).indexOf(lt) + lt.length()).trim();
					if (bound.equals(wild))
						throw new Exception("for a non equality condition the wildcard is used: " + conditions.get(i));
					else
						term = terms.remove(0);
				}
				try {
					if (!(checkAndStore(keyName, args, type, equals, term))) {
						logger.info("Contradicting new bound for keyName: " +keyName + ", Type, equals, term: " + type + ", " + equals + ", " + term);
						return false;
					}
				} catch (Exception e) {
					logger.fatal("Something that was not predicted happened: ", e);
					throw new Exception("Something that was not predicted happened: ", e);
				}
				logger.debug("Stored condition for keyName: " + keyName + ", term: " + term);
				keyNames.put(keyName, args);				

			} else if(conditions.get(i).indexOf(eq) != -1) {
				String keyName = conditions.get(i).substring(0, conditions.get(i).indexOf(eq)).trim();
				if (keyPositions.get(keyName) == null)
					throw new IndexException("keyName: " + keyName +
							" was not declared when the constructor was called. " +
					"There is no index for this keyName");

				String type;
				String equals;
				String term;				
				ArrayList<String> args = keyNames.get(keyName);
				if (args == null) {
					args = new ArrayList<String>(3);
				}
				type = eq;	

				String bound = conditions.get(i).substring(conditions.get(i).indexOf(eq) + eq.length()).trim();	
				// A bare * uses up no quoted term, so later conditions still receive their own.
				if (bound.equals(wild)){
					equals = "0";
					term = bound;
				}
				else{
					equals = "1";
					term = terms.remove(0);
				}

				try {
					if (!(checkAndStore(keyName, args, type, equals, term))) {
						logger.info("Contradicting new bound for keyName: " + keyName +", Type, equals, term: " + type + ", " + equals + ", " + term);
						return false;
					}
				} catch (Exception e) {
					logger.fatal("Something that was not predicted happened: ", e);
					throw new Exception("Something that was not predicted happened: ", e);
				}
				logger.debug("Stored condition for keyName: " + keyName + ", term: " + term);
				keyNames.put(keyName, args);
			}
		}
		// An ordering key without a condition of its own is scanned whole, so that it can lead.
		if (ordered != null && keyNames.get(ordered) == null)
			keyNames.put(ordered, new ArrayList<String>(Arrays.asList(eq, "0", wild)));
		return true;
	}
	//end of parseStringQuery
	
	private boolean checkAndStore(String keyName, ArrayList<String> args, String type, String equals, String term) throws Exception {
		// args holds zero, one or two (type, equals, term) triples for one key, and each call
		// leaves in it the tightest bounds seen so far: one equality, one bound, or one lower and
		// one upper bound. false means the new condition contradicts the stored ones.
		if (term.equals(wild)) {
			// A wildcard is stored only on an empty list and never replaces or widens an existing
			// bound.
			logger.trace("New bound is a wildcard");
			if (args.size() == 0) {
				args.add(type);
				args.add(equals);
				args.add(term);
			}
			return true;
		} 
		else if (args.size() == 3 && (args.get(2).equals(wild))) {
			args.clear();
			args.add(type);
			args.add(equals);
			args.add(term);
			return true;
		} 
		else if (args.size() == 0) {
			args.add(type);
			args.add(equals);
			args.add(term);
			return true;
		} 
		else if (args.size() == 3) {
			String prevType = args.get(0);
			String prevEquals = args.get(1);
			String prevTerm = args.get(2);
			// comp compares the stored term with the new one in the key's own type order.
			int comp = compare(keyName, prevTerm, term);
			// Same relation and value: an equality changes nothing, and a strict bound overrides
			// an inclusive one. Example: >= 5 then > 5 leaves > 5.
			if (type.equals(prevType) && comp == 0) {
				if (type.equals(eq))
					return true;
				if (equals.equals("0")) {
					args.remove(1);
					args.add(1, "0");
				}
				return true;
			} else if (prevType.equals(gt) && type.equals(gt)) {
				// Two lower bounds keep the higher one. Example: > 3 then > 7 stores > 7, while >
				// 7 then > 3 keeps > 7.
				if (comp < 0) {
					args.clear();
					args.add(type);
					args.add(equals);
					args.add(term);
					return true;
				} else if (comp > 0) {
					return true;
				}
			} else if (prevType.equals(lt) && type.equals(lt)) {
				// Two upper bounds keep the lower one.
				if (comp > 0) {
					args.clear();
					args.add(type);
					args.add(equals);
					args.add(term);
					return true;
				} else if (comp < 0) {
					return true;
				}
			} else if (prevType.equals(gt) && type.equals(lt)) {
				// A lower then an upper bound form a range, stored as two triples, unless the
				// lower term lies above the upper.
				if (comp > 0) {
					return false;
				}
				args.add(type);
				args.add(equals);
				args.add(term);
				return true;
			} else if (prevType.equals(lt) && type.equals(gt)) {
				if (comp < 0) {
					return false;
				}
				args.add(type);
				args.add(equals);
				args.add(term);
				return true;
			} else if (prevType.equals(eq) && type.equals(gt)) {
				// An exact value stays in place when a later lower bound does not exceed it, or
				// does not reach it when the bound is strict.
				if (comp < 0 || (comp == 0 && equals.equals("0"))) {
					return false;
				} else
					return true;
			} else if (prevType.equals(eq) && type.equals(lt)) {
				// An exact value above an upper bound, or equal to a strict one, is a
				// contradiction; otherwise the equality stays.
				if (comp > 0 || (comp == 0 && equals.equals("0"))) {
					return false;
				} else
					return true;
			} else if (prevType.equals(eq) && type.equals(eq)) {
				// Two different exact values cannot both hold.
				if (comp != 0) {
					return false;
				} else {
					logger.error("The case with same types and comp == 0 is examined before. This point should not have reached. Possible Bug. ");
					throw new Exception("The case with same types and comp == 0 is examined before. This point should not have reached. Possible Bug. ");
				}
			} else if (prevType.equals(gt) && type.equals(eq)) {
				// A lower bound below the exact value, or equal to it and not strict, gives way
				// to it.
				if (comp > 0 || (comp == 0 && prevEquals.equals("0"))) {
					return false;
				} else {
					args.clear();
					args.add(type);
					args.add(equals);
					args.add(term);
					return true;
				}
			} else if (prevType.equals(lt) && type.equals(eq)) {
				// An upper bound above the exact value, or equal and inclusive, gives way to it.
				if (comp < 0 || (comp == 0 && prevEquals.equals("0"))) {
					return false;
				} else {
					args.clear();
					args.add(type);
					args.add(equals);
					args.add(term);
					return true;
				}
			}
		} else {
			// Any other count means the stored list does not hold two triples.
			if (args.size() != 6)
				throw new Exception("Bug. args size = " + args.size());

			// two bounds stored: one lower (gt) and one upper (lt)
			int gtIndex = 0;
			int ltIndex = 3;
			String gtEquals, gtTerm, ltEquals, ltTerm;
			// The two triples may be in either order, depending on which bound came first.
			if (args.get(0).equals(lt)) {
				gtIndex = 3;
				ltIndex = 0;
			}
			gtEquals = args.get(gtIndex + 1);
			gtTerm = args.get(gtIndex + 2);
			ltEquals = args.get(ltIndex + 1);
			ltTerm = args.get(ltIndex + 2);
			// gtComp and ltComp compare the stored lower and upper terms with the new term.
			int gtComp = compare(keyName, gtTerm, term);
			int ltComp = compare(keyName, ltTerm, term);

			// An exact value inside the range replaces both bounds; one outside it, or on a strict
			// end, is a contradiction.
			if (type.equals(eq)){					
				if (gtComp > 0 || (gtComp == 0 && gtEquals.equals("0"))) {
					return false;
				}
				if (ltComp < 0 || (ltComp == 0 && ltEquals.equals("0"))) {
					return false;
				}
				args.clear();
				args.add(type);
				args.add(equals);
				args.add(term);
				return true;

			} else if (type.equals(lt)) {
				// A new upper bound above the stored one, or equal to a stored strict one, is
				// looser and ignored.
				if (ltComp < 0){
					return true;
				}
				if (ltComp == 0 && ltEquals.equals("0")) {
					return true;
				}
				// A new upper bound below the stored lower bound is a contradiction.
				if (gtComp > 0){
					return false;
				}
				// Replaces the upper triple in place: three removals at one index, then inserts in
				// reverse so the order stays type, equals, term. Example: [>,1,5,<,0,10] with <= 8
				// becomes [>,1,5,<,1,8].
				args.remove(ltIndex);
				args.remove(ltIndex);
				args.remove(ltIndex);

				args.add(ltIndex, term);
				args.add(ltIndex, equals);
				args.add(ltIndex, type);

				return true;

			} else if (type.equals(gt)) {
				// Mirror for a lower bound: a looser one is ignored, one above the stored upper
				// bound is a contradiction, and a tighter one replaces the lower triple.
				if (gtComp > 0) {
					return true;
				}
				if (gtComp == 0 && gtEquals.equals("0")) {
					return true;
				}
				if (ltComp < 0) {
					return false;
				}
				args.remove(gtIndex);
				args.remove(gtIndex);
				args.remove(gtIndex);

				args.add(gtIndex, term);
				args.add(gtIndex, equals);
				args.add(gtIndex, type);

				return true;
			}
		}
		// Reached only when no branch above returned; the condition is then accepted as it is.
		logger.warn("Normally this point should not have been reached");
		return true;
	}
	//end of checkAndStore

	@SuppressWarnings("unchecked")
	private int compare(String keyName, String term1, String term2) throws Exception {
		// Parses both terms as the key's data type and returns a negative, zero or positive value
		// as term1 is below, equal to or above term2. Unparsable numbers throw, and the callers
		// wrap that. Example for INT: 10 against 9 is positive, though as strings it would be
		// negative.
		int pos = keyPositions.get(keyName);

		if (keyTypes[pos].getKeyField().getDataType() == DataType.DATE) {
			CustomDate t1 = BDBWrapper.convertToDate(term1, keyTypes[pos].getKeyField().getDataTypeFormat());
			CustomDate t2 = BDBWrapper.convertToDate(term2, keyTypes[pos].getKeyField().getDataTypeFormat());
			return t1.compareTo(t2);
		} else if (keyTypes[pos].getKeyField().getDataType() == DataType.FLOAT) {
			Float t1 = new Float(term1);
			Float t2 = new Float(term2);
			return t1.compareTo(t2);
		} else if (keyTypes[pos].getKeyField().getDataType() == DataType.INT) {
			Integer t1 = new Integer(term1);
			Integer t2 = new Integer(term2);
			return t1.compareTo(t2);

		} else if (keyTypes[pos].getKeyField().getDataType() == DataType.STRING) {
			// Strings compare by UTF-16 code units, as String.compareTo does.
			return (term1.compareTo(term2));
		}
		throw new Exception("Unsupported type: " + keyTypes[pos].getKeyField().getDataType() + ", for keyName: " + keyName);
	}


	/**
	 * Ignores keyName and always compares as strings, so numbers order as text: 10 comes before 9.
	 */
	@SuppressWarnings("unchecked")
	private static int compareTestLocally(String keyName, String term1, String term2) throws Exception {
		return (term1.compareTo(term2));		
	}


	/**
	 * Parses like parseQuery but is static, skips the keyPositions check and uses string-only
	 * checkAndStoreTestLocally, so it needs no instance or databases.
	 */
	static boolean parseQueryTestLocally(ArrayList<SingleTerm> query, LinkedHashMap<String, ArrayList<String>> keyNames, ArrayList<String> orderedList) throws Exception{
		//process conditions and get key names
		for (SingleTerm condition : query) {

			if (condition.getRelation().startsWith(gt)) {
				String keyName = condition.getField();

				String type;
				String equals;
				String term;				
				ArrayList<String> args = keyNames.get(keyName);
				if (args == null) {
					args = new ArrayList<String>(3);
				}
				type = gt;
				if (!(condition.getRelation().equals(gt))) {
					equals = "1";
					String bound = condition.getValue();
					if (bound.equals(wild))
						throw new Exception("for a non equality condition the wildcard is used ");
					else
						term = bound;
				} else {
					equals = "0";
					String bound = condition.getValue();
					if (bound.equals(wild))
						throw new Exception("for a non equality condition the wildcard is used: ");
					else
						term = bound;
				}
				try {
					if (!(checkAndStoreTestLocally(keyName, args, type, equals, term))) {
						logger.info("Contradicting new bound for keyName: " +keyName + ", Type, equals, term: " + type + ", " + equals + ", " + term);
						return false;
					}
				} catch (Exception e) {
					logger.fatal("Something that was not predicted happened: ", e);
					throw new Exception("Something that was not predicted happened: ", e);
				}
				logger.debug("Stored condition for keyName: " + keyName + ", term: " + term);
				keyNames.put(keyName, args);				

			} else if (condition.getRelation().startsWith(lt)) {
				String keyName = condition.getField();

				String type;
				String equals;
				String term;				
				ArrayList<String> args = keyNames.get(keyName);
				if (args == null) {
					args = new ArrayList<String>(3);
				}
				type = lt;
				if (!(condition.getRelation().equals(lt))) {
					equals = "1";
					String bound = condition.getValue();
					if (bound.equals(wild))
						throw new Exception("for a non equality condition the wildcard is used");
					else
						term = bound;
				} else {
					equals = "0";
					String bound = condition.getValue();
					if (bound.equals(wild))
						throw new Exception("for a non equality condition the wildcard is used");
					else
						term = bound;
				}
				try {
					if (!(checkAndStoreTestLocally(keyName, args, type, equals, term))) {
						logger.info("Contradicting new bound for keyName: " + keyName + ", Type, equals, term: " + type + ", " + equals + ", " + term);
						return false;
					}
				} catch (Exception e) {
					logger.fatal("Something that was not predicted happened: ", e);
					throw new Exception("Something that was not predicted happened: ", e);
				}
				logger.debug("Stored condition for keyName: " + keyName + ", term: " + term);
				keyNames.put(keyName, args);				

			} else if(condition.getRelation().equals(eq)) {
				String keyName = condition.getField();

				String type;
				String equals;
				String term;				
				ArrayList<String> args = keyNames.get(keyName);
				if (args == null) {
					args = new ArrayList<String>(3);
				}
				type = eq;	

				String bound = condition.getValue();	
				if (bound.equals(wild)){
					equals = "0";
					term = bound;
				}
				else{
					equals = "1";
					term = bound;
				}

				try {
					if (!(checkAndStoreTestLocally(keyName, args, type, equals, term))) {
						logger.info("Contradicting new bound for keyName: " + keyName +", Type, equals, term: " + type + ", " + equals + ", " + term);
						return false;
					}
				} catch (Exception e) {
					logger.fatal("Something that was not predicted happened: ", e);
					throw new Exception("Something that was not predicted happened: ", e);
				}
				logger.debug("Stored condition for keyName: " + keyName + ", term: " + term);
				// After a wildcard on a new key the list stays empty here, yet it is still put,
				// unlike in parseQuery where the wildcard triple is stored.
				keyNames.put(keyName, args);
			}
		}
		return true;
	}
	//end of parseQueryTestLocally

	private static boolean checkAndStoreTestLocally(String keyName, ArrayList<String> args, String type, String equals, String term) throws Exception {

		// Unlike checkAndStore, a wildcard is never stored, not even on an empty list.
		if (term.equals(wild)){

			return true;
		} 
		else if (args.size() == 3 && (args.get(2).equals(wild))) {
			args.clear();
			args.add(type);
			args.add(equals);
			args.add(term);
			return true;
		} 
		else if (args.size() == 0) {

			args.add(type);
			args.add(equals);
			args.add(term);
			return true;
		} 
		else if (args.size() == 3) {
			String prevType = args.get(0);
			String prevEquals = args.get(1);
			String prevTerm = args.get(2);
			// Plain text order here: a bound of 10 counts as lower than one of 9.
			int comp = compareTestLocally(keyName, prevTerm, term);
			if (type.equals(prevType) && comp == 0) {
				if (type.equals(eq))
					return true;
				if (equals.equals("0")) {
					args.remove(1);
					args.add(1, "0");
				}
				return true;
			} else if (prevType.equals(gt) && type.equals(gt)) {
				if (comp < 0) {
					args.clear();
					args.add(type);
					args.add(equals);
					args.add(term);
					return true;
				} else if (comp > 0) {
					return true;
				}
			} else if (prevType.equals(lt) && type.equals(lt)) {
				if (comp > 0) {
					args.clear();
					args.add(type);
					args.add(equals);
					args.add(term);
					return true;
				} else if (comp < 0) {
					return true;
				}
			} else if (prevType.equals(gt) && type.equals(lt)) {
				if (comp > 0) {
					return false;
				}
				args.add(type);
				args.add(equals);
				args.add(term);
				return true;
			} else if (prevType.equals(lt) && type.equals(gt)) {
				if (comp < 0) {
					return false;
				}
				args.add(type);
				args.add(equals);
				args.add(term);
				return true;
			} else if (prevType.equals(eq) && type.equals(gt)) {
				if (comp < 0 || (comp == 0 && equals.equals("0"))) {
					return false;
				} else
					return true;
			} else if (prevType.equals(eq) && type.equals(lt)) {
				if (comp > 0 || (comp == 0 && equals.equals("0"))) {
					return false;
				} else
					return true;
			} else if (prevType.equals(eq) && type.equals(eq)) {
				if (comp != 0) {
					return false;
				} else {
					logger.error("The case with same types and comp == 0 is examined before. This point should not have reached. Possible Bug. ");
					throw new Exception("The case with same types and comp == 0 is examined before. This point should not have reached. Possible Bug. ");
				}
			} else if (prevType.equals(gt) && type.equals(eq)) {
				if (comp > 0 || (comp == 0 && prevEquals.equals("0"))) {
					return false;
				} else {
					args.clear();
					args.add(type);
					args.add(equals);
					args.add(term);
					return true;
				}
			} else if (prevType.equals(lt) && type.equals(eq)) {
				if (comp < 0 || (comp == 0 && prevEquals.equals("0"))) {
					return false;
				} else {
					args.clear();
					args.add(type);
					args.add(equals);
					args.add(term);
					return true;
				}
			}
		} else {
			if (args.size() != 6)
				throw new Exception("Bug. args size = " + args.size());

			// two bounds stored: one lower (gt) and one upper (lt)
			int gtIndex = 0;
			int ltIndex = 3;
			String gtEquals, gtTerm, ltEquals, ltTerm;
			// Same two-bound handling as in checkAndStore, with terms compared as strings.
			if (args.get(0).equals(lt)) {
				gtIndex = 3;
				ltIndex = 0;
			}
			gtEquals = args.get(gtIndex + 1);
			gtTerm = args.get(gtIndex + 2);
			ltEquals = args.get(ltIndex + 1);
			ltTerm = args.get(ltIndex + 2);
			int gtComp = compareTestLocally(keyName, gtTerm, term);
			int ltComp = compareTestLocally(keyName, ltTerm, term);

			if (type.equals(eq)){

				if (gtComp > 0 || (gtComp == 0 && gtEquals.equals("0"))) {
					return false;
				}
				if (ltComp < 0 || (ltComp == 0 && ltEquals.equals("0"))) {
					return false;
				}
				args.clear();
				args.add(type);
				args.add(equals);
				args.add(term);
				return true;

			} else if (type.equals(lt)) {
				if (ltComp < 0){

					return true;
				}
				if (ltComp == 0 && ltEquals.equals("0")) {
					return true;
				}
				if (gtComp > 0){

					return false;
				}

				// Replaces the upper triple in place, inserting in reverse so the order stays
				// type, equals, term.
				args.remove(ltIndex);
				args.remove(ltIndex);
				args.remove(ltIndex);

				args.add(ltIndex, term);
				args.add(ltIndex, equals);
				args.add(ltIndex, type);

				return true;

			} else if (type.equals(gt)) {
				if (gtComp > 0) {

					return true;
				}
				if (gtComp == 0 && gtEquals.equals("0")) {

					return true;
				}
				if (ltComp < 0) {

					return false;
				}
				args.remove(gtIndex);
				args.remove(gtIndex);
				args.remove(gtIndex);

				args.add(gtIndex, term);
				args.add(gtIndex, equals);
				args.add(gtIndex, type);

				return true;
			}
		}
		// Reached only when no branch above returned; the condition is accepted without being
		// stored.
		logger.warn("Normally this point should not have been reached");
		return true;
	}
	//end of checkAndStoreTestLocally


}
