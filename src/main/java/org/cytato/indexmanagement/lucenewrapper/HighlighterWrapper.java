package org.cytato.indexmanagement.lucenewrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.cytato.common.core.utils.logging.CYTATOLog;

/**
 * Settings apply to every later getDocSnippets call. The reader is only used to rewrite queries.
 */
public class HighlighterWrapper {

	static CYTATOLog logger = new CYTATOLog(HighlighterWrapper.class);
	
	/**
	 * Snippet size
	 */
	private Integer snippetSize = 150;
	
	/**
	 * Maximum number of snippets per field
	 */
	private Integer maximumSnippetsCount = 10;

	/**
	 * Reader for getting index details.
	 */
	private IndexReader indexReader;
	
	/**
	 * Instantiates a new highlighter wrapper.
	 * 
	 * @param indexReader the index reader
	 */
	public HighlighterWrapper(IndexReader indexReader) {
		this.indexReader = indexReader;
	}

	/**
	 * Gets the snippet size.
	 * 
	 * @return the snippet size
	 */
	public Integer getSnippetSize() {
		return snippetSize;
	}

	/**
	 * Sets the snippet size.
	 * 
	 * @param snippetSize the new snippet size
	 */
	public void setSnippetSize(Integer snippetSize) {
		this.snippetSize = snippetSize;
	}

	/**
	 * Gets the maximum snippets count.
	 * 
	 * @return the maximum snippets count
	 */
	public Integer getMaximumSnippetsCount() {
		return maximumSnippetsCount;
	}

	/**
	 * Sets the maximum snippets count.
	 * 
	 * @param maximumSnippetsCount the new maximum snippets count
	 */
	public void setMaximumSnippetsCount(Integer maximumSnippetsCount) {
		this.maximumSnippetsCount = maximumSnippetsCount;
	}

	/**
	 * Gets the index reader.
	 * 
	 * @return the index reader
	 */
	public IndexReader getIndexReader() {
		return indexReader;
	}

	/**
	 * Sets the index reader.
	 * 
	 * @param indexReader the new index reader
	 */
	public void setIndexReader(IndexReader indexReader) {
		this.indexReader = indexReader;
	}

	/**
	 * Gets the snippets.
	 * 
	 * @param field the field in which to search/highlight
	 * @param text the text which is to be searched
	 * @param queryString the query string
	 * 
	 * @return the snippets
	 * 
	 * @throws Exception the exception
	 */

	private List<String> getSnippets(String field, String text, String queryString) throws Exception{
		logger.info("Getting snippets for snippetSize : "+snippetSize+" , maximumSnippetsCount : "+maximumSnippetsCount);
		// The same analyzer instance tokenizes both the query and the highlighted text, so their
		// terms line up.
		Analyzer analyzer = new StandardAnalyzer();
		QueryParser parser = new QueryParser(field, analyzer);
		Query query = parser.parse(queryString);

		// Rewriting against the index expands wildcard and prefix queries into concrete terms that
		// QueryScorer can find in the text.
		Query rewrittenQuery = query.rewrite(getIndexReader());
		Highlighter highlighter = new Highlighter(new QueryScorer(rewrittenQuery));
		// Text is cut into fragments of about snippetSize characters each.
		highlighter.setTextFragmenter(new SimpleFragmenter(snippetSize));
		// Returns at most maximumSnippetsCount fragments. The list is empty if no query term
		// occurs in the text.
		return Arrays.asList(highlighter.getBestFragments(analyzer, field, text, maximumSnippetsCount));
	}

	/**
	 * Gets the doc snippets.
	 * 
	 * @param doc the doc
	 * @param queryMap the query map
	 * 
	 * @return the doc snippets
	 * 
	 * @throws Exception the exception
	 */
	
	public List<String> getDocSnippets(Document doc, HashMap<String, ArrayList<String>> queryMap) throws Exception
	{
		// queryMap maps field names to query terms. Snippets from all fields go into one list, in
		// HashMap iteration order, which is unspecified.
		List<String> snippets = new ArrayList<String>();

		Map.Entry<String, ArrayList<String>> e;
		for (Iterator<Map.Entry<String, ArrayList<String>>> it=queryMap.entrySet().iterator(); it.hasNext();)
		{
			e = it.next();
			String field = e.getKey();
			String text = doc.get(field);
			// Fields the document does not store are skipped. A failure in any one field aborts
			// the whole call.
			if (text == null)
				continue;
			// Entries are joined with spaces, so the parser combines them with its default
			// operator.
			String query = getQueryFromEntries(e.getValue());
			try 
			{
				snippets.addAll(getSnippets(field, text, query));
			} 
			
			catch (Exception ex) 
			{
				throw new Exception("Error while getting snippets",ex);
			}
		}

		return snippets;
	}


	private String getQueryFromEntries(List<String> entries)
	{
		// Every entry is followed by one space, so the result ends with a trailing space. An empty
		// list gives an empty string.
		StringBuffer strbuf = new StringBuffer("");
		for (String entry: entries)
		{
			strbuf.append(entry);
			strbuf.append(" ");
		}
		return strbuf.toString();
	}


	/**
	 * Gets the snippet string.
	 * 
	 * @param snippets the snippets
	 * 
	 * @return the snippet string
	 */
	public static String getSnippetString(List<String> snippets)
	{
		StringBuffer strbuf = new StringBuffer("");
		// For example, [a, b] gives "...a...b...". An empty list gives an empty string, with no
		// dots.
		if (snippets.size() > 0)
			strbuf.append("...");
		for (String snippet : snippets)
		{
			strbuf.append(snippet);
			strbuf.append("...");
		}
		return strbuf.toString();
	}
}
