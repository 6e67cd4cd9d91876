package org.cytato.indexmanagement.lucenewrapper;

/**
 * A term of a full-text query, whose frequency is reported for each hit.
 */
public class QueryTerm {

	/**
	 * Only the text is kept. LuceneSearchWorker compares it to skip repeated terms.
	 */
	private final String term;

	public QueryTerm(String term) {
		this.term = term;
	}

	public String getTerm() {
		return term;
	}
}
