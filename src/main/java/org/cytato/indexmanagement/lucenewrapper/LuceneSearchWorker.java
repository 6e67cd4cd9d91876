package org.cytato.indexmanagement.lucenewrapper;

import gr.uoa.di.madgik.grs.buffer.IBuffer;
import gr.uoa.di.madgik.grs.record.GenericRecord;
import gr.uoa.di.madgik.grs.record.field.Field;
import gr.uoa.di.madgik.grs.record.field.StringField;
import gr.uoa.di.madgik.grs.writer.RecordWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.Hits;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.common.FullTextIndexType;
import org.cytato.indexmanagement.common.IndexField;
import org.cytato.indexmanagement.common.XMLProfileParser;
import org.cytato.indexmanagement.common.XMLTokenReplacer;
import org.cytato.indexmanagement.resourceregistry.RRadaptor;

/**
 * Thread that turns the first numberOfHits Lucene hits into records and streams them to the
 * result-set writer. With a null writer the fields are only logged. At the end the writer is
 * closed unless it is already disposed.
 */
public class LuceneSearchWorker extends Thread{
	private static final long RSTIMEOUT = 10;

	static CYTATOLog logger = new CYTATOLog(LuceneSearchWorker.class);

	private RecordWriter<GenericRecord> rsWriter;
	private Hits queryHits;
	private int numberOfHits;
	private QueryTerm[] terms;
	private IndexReader reader;
	private FullTextIndexType idxType;
	private boolean isComplete;
	private LinkedHashMap<String, String> projections;
	private ArrayList<String> presentable; 
	private RRadaptor adaptor = null;
	private QuerySnippetTermsPair querySnippetTermsPair;
	private HighlighterWrapper highlighter;
	private Integer snippetSize;
	private Integer maximumSnippetsCount;
	
	public void setSnippetSize(Integer snippetSize) {
		this.snippetSize = snippetSize;
	}

	public void setMaximumSnippetsCount(Integer maximumSnippetsCount) {
		this.maximumSnippetsCount = maximumSnippetsCount;
	}

	public LuceneSearchWorker (RecordWriter<GenericRecord> rsWriter, IndexReader reader,QueryTerm[] terms,Hits queryHits,int numberOfHits,FullTextIndexType idxType,boolean isComplete, ArrayList<String> presentable, LinkedHashMap<String,String> projections, QuerySnippetTermsPair querySnippetTermsPair, RRadaptor adaptor){
		this.rsWriter = rsWriter;
		this.queryHits = queryHits;
		this.numberOfHits = numberOfHits;
		this.terms = terms;
		this.reader = reader;
		this.idxType = idxType;
		this.isComplete = isComplete;
		this.projections = projections;
		this.presentable = presentable;
		this.adaptor = adaptor;
		this.querySnippetTermsPair = querySnippetTermsPair;
		highlighter = new HighlighterWrapper(reader);
	}
	
	@Override
	public void run() {
		try{
			logger.info("Starting lucene worker");
			
			long before = Calendar.getInstance().getTimeInMillis();
			long beforeFirst = Calendar.getInstance().getTimeInMillis();
			long totalTimeForPuttingResults = 0;
			long totalLucene = 0;
			int capacity = 0; 
			if(rsWriter!=null){
				capacity = rsWriter.getCapacity();
			}
			
			// The loop stops as soon as the writer is no longer open, so a consumer that closes
			// the result set ends the work early.
			for(int i = 0; i< numberOfHits && (rsWriter == null || rsWriter.getStatus() == IBuffer.Status.Open); i++){
				//Create the record and the list of fields to be added to it
				GenericRecord rec = new GenericRecord();
				ArrayList<Field> fields = new ArrayList<Field>();
				//Add the rank
				long beforeLucene = Calendar.getInstance().getTimeInMillis();
				
				// Field order in every record is fixed: score, docStatistics XML, object ID, then
				// the projected fields or the full payload. Consumers read the fields by position.
				fields.add(new StringField(queryHits.score(i)+ ""));
				//Get the doc from the lucene hits, and its ID
				int docID = queryHits.id(i);
				Document doc = queryHits.doc(i);
				
				//Build the per-document term statistics
				Vector addedTermStrings = new Vector();
				String docStatistics = "<docStatistics wc=\""+doc.get("_wordcount")+"\"><terms>\n";
				// Each distinct query term is listed once. Its tf is summed over all indexed
				// fields of the document (see getFreq).
				for(int tt=0;tt<terms.length;tt++){
					String termString = terms[tt].getTerm();
				    if(!addedTermStrings.contains(termString)){
				    	int termCount = getFreq(doc.fields(), termString, docID);
				    	docStatistics += "<term name=\""+XMLProfileParser.escapeForXML(termString)+"\" tf=\""+termCount+"\"/>\n";
				    	addedTermStrings.add(termString);
				    }
				}
				docStatistics+="</terms><rank>"+queryHits.score(i)+"</rank>";
				docStatistics+="</docStatistics>\n";
				
				long afterLucene = Calendar.getInstance().getTimeInMillis();
				totalLucene += (afterLucene - beforeLucene);
				fields.add(new StringField(docStatistics));
				
				//Extract the object ID from the lucene document using the ObjectId tag used at indexing time
				String objectID = "NoMetaId";
				// The ID is read under the lower-cased name "objectid". Documents without it get
				// "NoMetaId".
				String fieldContentDocID = doc.get("ObjectID".toLowerCase());
				if (fieldContentDocID != null) {
					objectID = fieldContentDocID; 
				}
				fields.add(new StringField(objectID));
				
				
				if(!isComplete){
					if(projections == null || projections.size() == 0){
						//Do nothing here, only return docID...
					}
					else{
						//If there are projections
						//Then for each one, find the field in the lucene doc
						//and based on that name project the content into the the Record
						if(projections.containsValue("*")){
							//pick all fields
							String fieldContent = null;
							// Star projection adds one field per presentable name, in list order.
							// ObjectID and fullpayload are skipped because the ID already has its
							// own field.
							for (String fieldName : presentable) {
								if(!(fieldName.equalsIgnoreCase("ObjectID")
										||
										fieldName.equalsIgnoreCase("fullpayload"))){
									//Then add the content of the field otherwise ignore
									//Take value from lucene doc
									if(fieldName.equals("S")) {

										fieldContent = createSnippet(doc, querySnippetTermsPair.snippetTerms);
										
									}
									else {
										fieldContent = doc.get(fieldName);
									}
									//If the field is not null
									if(fieldContent!=null){
										//Escape it, so that the xml is not broken
										fields.add(new StringField(XMLProfileParser.escapeForXML(fieldContent)));
									}
									else{
										// A missing value still adds an empty field, so positions
										// stay aligned with the presentable list.
										fields.add(new StringField(""));
									}
								}
							}
						}
						else{
							//If there are no stars find the proj field in the index type
							for (Map.Entry<String, String> current : projections.entrySet()) {

								//The projections is a map
								//The value is the name of the field that we want to bring
								String proj = current.getValue();
								//Fetch the content from Lucene
								String fieldContent = "";
								/*
								 * Here we need to understand if we are asked to returns snippets, and if we are
								 * we have to do some extra work
								 */
								if(proj.equals("S")) {


									fieldContent = createSnippet(doc, querySnippetTermsPair.snippetTerms);


								}
								else {
									// If the projection is unknown, or not both stored and
									// returned, the raw projection name is used as the Lucene
									// field name.
									IndexField idxTypeField = getFieldFromIndexType(proj);
									if(idxTypeField == null) {
										logger.error("The projection "+proj+", is not part of the index Type");
										//Takes the one lucene holds
									}
									String fieldName = idxTypeField != null ? idxTypeField.name : proj;
									fieldContent = doc.get(fieldName);
								}
								if(fieldContent!=null){
									fieldContent = XMLProfileParser.escapeForXML(fieldContent);
								}
								// A field is added even when the content is null, keeping one
								// field per projection entry.
								fields.add(new StringField(fieldContent));
							}
						}
					}
				}
				else{
					//If the whole payload is asked from the lucene doc
					fields.add(new StringField(XMLTokenReplacer.XMLResolve(doc.get("fullpayload"))));
				}

				if (rsWriter != null) {
					// Checked again because building the record can take a while, and the consumer
					// may have closed the writer in the meantime.
					if(rsWriter.getStatus() != IBuffer.Status.Open) break;
					rec.setFields(fields.toArray(new Field[fields.size()]));
					long beforePut = Calendar.getInstance().getTimeInMillis();
					// Each put waits at most RSTIMEOUT seconds and is retried until it is accepted
					// or the writer closes. A slow consumer blocks this thread, but records are
					// never dropped while the writer is open.
					while(!rsWriter.put(rec,RSTIMEOUT,TimeUnit.SECONDS) && rsWriter.getStatus() == IBuffer.Status.Open){
						//Retry until the record is put or the writer is no longer open
					}
					long afterPut = Calendar.getInstance().getTimeInMillis();
					// At the record whose index equals the buffer capacity, the "first to last"
					// clock restarts and that put's time is not added to the total.
					if (i == capacity) {
						 beforeFirst = Calendar.getInstance().getTimeInMillis();
					}
					else {
						totalTimeForPuttingResults += (afterPut - beforePut);
					}
				}
				else {
					for (Field f : fields) {
						logger.info("Field content: "+((StringField) f).getPayload());
					}
					
				}
			}
			long after = Calendar.getInstance().getTimeInMillis();
			logger.info("Lucene worker finished after: "+ (after - before));
			logger.info("Lucene worker, actual time from first to last: "+ (after - beforeFirst));
			logger.info("Lucene worker, total time for lucene: "+ totalLucene);
			logger.info("Lucene worker, total time for putting results into the RS: "+ totalTimeForPuttingResults);
			logger.info("Percentage of total time for putting results TO total time from first to last: "+ ((double)totalTimeForPuttingResults/(double)(after - beforeFirst)) *100 + "%");
			if(rsWriter != null && rsWriter.getStatus() != IBuffer.Status.Dispose) {
				rsWriter.close();
			}
		}catch(Exception e)
		{
			logger.error("Error during search.", e);
			try{
				if(rsWriter.getStatus() != IBuffer.Status.Dispose) rsWriter.close();
			}catch(Exception ex){logger.error("Error while closing RS writer.",ex);}
		}
	}

	private String createSnippet(Document doc,
			HashMap<String, ArrayList<String>> snippetTerms) throws Exception {
		
		// Settings are pushed on every call, so setter calls made after construction still take
		// effect.
		highlighter.setMaximumSnippetsCount(maximumSnippetsCount);
		highlighter.setSnippetSize(snippetSize);
		List<String> snippets = highlighter.getDocSnippets(doc, snippetTerms);
		return HighlighterWrapper.getSnippetString(snippets);
	}

	/**
	 * Returns the first case-insensitive name match, but only if it is stored and returned. A
	 * match lacking either flag returns null at once without looking further.
	 */
	private IndexField getFieldFromIndexType(String proj) {
		IndexField fieldWithName = null;
		//Go through the index type fields
		for (IndexField type : idxType.getFields()) {
			//Find the one with the same name... This is the requested projections
			if(type.name.equalsIgnoreCase(proj)){
				//Check if it was a store field and return it... Then get the value out of lucene
				if(type.store && type.returned){
					fieldWithName = type;
					break;
				}
				else{
					logger.warn("Projection: "+proj+", isStored: "+type.store+", and isReturned: "+type.returned);
					return null;
				}
			}
		}
		if(fieldWithName == null){
			logger.warn("Projection: "+proj+" was not found!");
		}
		return fieldWithName;
	}
	
	/**
	 * skipTo moves to the first document at or after docID, so the equality check is needed.
	 * Returns 0 if the term is absent from that document.
	 */
	public int getFreq(Term t,int docID) throws IOException{  
		TermDocs td = reader.termDocs(t);  
		try{
			if(td.skipTo(docID) && td.doc() == docID){  
				return td.freq();  
			}else{  
				return 0; 
			} 
		}finally{
			td.close();
		}
	} 
	/**
	 * Sums term frequency over the distinct indexed field names of the document. A name that
	 * appears several times is counted once, since its TermDocs already covers every instance.
	 * Example: tf 2 in "title" and 3 in "body" gives 5.
	 */
	public int getFreq(Enumeration fields,String termString,int docID) throws IOException{
		int count =0;
		Vector countedFields = new Vector();
		while(fields.hasMoreElements()){
			org.apache.lucene.document.Field f = (org.apache.lucene.document.Field)fields.nextElement();
			if(!countedFields.contains(f.name())){
				if(f.isIndexed()){
					count += getFreq(new Term(f.name(),termString),docID);
					countedFields.add(f.name());
				}
			}
		}
		return count;
	}
}
