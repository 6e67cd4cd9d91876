package org.cytato.indexmanagement.lucenewrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The terms of a query that snippets are made for: each field name with its query terms.
 */
public class QuerySnippetTermsPair {

	/**
	 * Keyed by field name. Each list holds that field's query terms and is passed to the
	 * highlighter as is.
	 */
	public HashMap<String, ArrayList<String>> snippetTerms;

	public QuerySnippetTermsPair(HashMap<String, ArrayList<String>> snippetTerms) {
		this.snippetTerms = snippetTerms;
	}
}
