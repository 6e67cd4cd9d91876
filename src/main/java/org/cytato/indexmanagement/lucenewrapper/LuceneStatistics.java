/*
 * Reads an opened Lucene index and writes per-term statistics as an XML document, then stores that
 * document as one blob in a result set and returns the set's locator string. openIndex must run
 * before the other methods because it sets both the reader and the path that updateIndex reopens.
 * createMergedStatistics adds this index's own locator to the given list before handing the list
 * to StatisticsFileMerger. close does nothing, so the reader stays open afterwards.
 */
package org.cytato.indexmanagement.lucenewrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementBLOBGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSResourceWSRFType;
import org.cytato.common.searchservice.searchlibrary.rswriter.RSBLOBWriter;
import org.cytato.indexmanagement.common.IndexException;
import org.cytato.indexmanagement.common.IndexStatistics;
import org.cytato.indexmanagement.common.ServiceContextContainer;
import org.cytato.indexmanagement.common.StatisticsFileMerger;
import org.cytato.indexmanagement.common.XMLProfileParser;

public class LuceneStatistics implements IndexStatistics {

	static CYTATOLog logger = new CYTATOLog(LuceneStatistics.class);

	private ServiceContextContainer ServiceContextCont = null;
	private IndexReader reader;
	private String indexPath = null;
	
	public LuceneStatistics(ServiceContextContainer ServiceContextCont){
		this.ServiceContextCont = ServiceContextCont;
	}
	
	@Override
	public void openIndex(String baseIndexDir,String indexName) throws IndexException
	{
		// The path is plain concatenation, so baseIndexDir needs a trailing separator: "/idx/"
		// with "a" gives "/idx/a", but "/idx" gives "/idxa".
		indexPath = baseIndexDir + indexName;
		//Open the index for reading
		try{
			reader = IndexReader.open(indexPath);
		}
		catch(Exception e) {
				logger.error("Failed to open index.",e);
				throw new IndexException("Failed to open index.",e);
		}
	}

	@Override
	public void updateIndex() throws IndexException {
		//Open the index for reading
		try{
			try{
				// A failure to close the old reader is only logged, so the reopen below still
				// runs.
				reader.close();
			}catch(Exception e) {logger.error("could not close reader while updating the Index: ", e);};
			reader = IndexReader.open(indexPath);
		}
		catch(Exception e) {
			logger.error("Failed to update index.",e);
			throw new IndexException("Failed to update index.",e);
		}
	}
	
	@Override
	public String createStatistics() throws IndexException {
		try{
			
			// The whole XML is held in memory through two buffered layers before it becomes the
			// blob's input stream.
			ByteArrayOutputStream memorizedFile = new ByteArrayOutputStream();
			
			BufferedOutputStream localOutput = new BufferedOutputStream( memorizedFile, 2048 );
			
			OutputStream out = new BufferedOutputStream( localOutput );
			
			createXMLStatistics(out);
			
			// Closing flushes both buffered layers into memorizedFile; reading its bytes before
			// this could miss data still sitting in the buffers.
			out.close();
			
			ByteArrayInputStream in = new ByteArrayInputStream( memorizedFile.toByteArray() );
			
			RSBLOBWriter writer = RSBLOBWriter.getRSBLOBWriter();
			try{
				ResultElementBLOBGeneric blob = new ResultElementBLOBGeneric("foo", "bar", null, new BufferedInputStream( in ));
				writer.addResults(blob);
				// The writer is closed in the finally block whether or not getting the locator
				// succeeds.
				return writer.getRSLocator(new RSResourceWSRFType()).getLocator();
			}finally{
				writer.close();
			}
		 }
		catch(Exception e) {
				logger.error("Error while producing index statistics.",e);
				throw new IndexException(e);
		}
	}

	@Override
	public String createMergedStatistics(List<String> RS_EPRs)
			throws IndexException {

		try {
			// This changes the caller's list, so the merge always includes this index's own
			// statistics; an empty list merges only the local result.
			RS_EPRs.add(createStatistics());
			return StatisticsFileMerger.merge(RS_EPRs, ServiceContextCont);
		}
		catch(Exception e) {
				logger.error("Error while producing merged index statistics.",e);
				throw new IndexException("Failed to create merged statistics.",e);
		}
	}

	
	private void createXMLStatistics(OutputStream out) throws IndexException {
		try{
			String output = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<statistics>\n";
			
			output += "<head>\n<numDocs>"+reader.numDocs()+"</numDocs>\n"+
			          "<time_created>"+(new Date())+"</time_created>\n</head>\n";
			output += "<body><terms>\n";
			out.write(output.getBytes("ISO-8859-1"),0,output.length());
			TermEnum te = reader.terms();
			while (te.next()) {
				Term term = te.term();
				// Only terms of the _contents field are reported; terms of every other field are
				// skipped.
				if(term.field()=="_contents"){
					// c is the term's total occurrences across all documents and d is the number
					// of documents holding it: 3 and 1 occurrences in two documents give d=2, c=4.
					int absCount = 0;
					TermDocs td = reader.termDocs(term);
					
					while(td.next()){
						absCount+=td.freq();
					}
					td.close();
					
					String termElement = "  <term><t>"+XMLProfileParser.escapeForXML(term.text())+"</t><d>"+te.docFreq()+"</d><c>"+absCount+"</c></term>\n";
					out.write(termElement.getBytes("ISO-8859-1"),0,termElement.length());
				}
			}
			te.close();
			String footer ="</terms></body>\n</statistics>\n";
			out.write(footer.getBytes("ISO-8859-1"),0,footer.length());
		}
		catch(IOException e) {
				logger.error("Failed to create XML statistics.",e);
				throw new IndexException("Failed to create XML statistics.",e);
		}
	}

	@Override
	public void close() throws IndexException {
	}
}
