package org.cytato.common.searchservice.searchlibrary.rswriter;

import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.LocalResultSet;

/**
 * Stand-in for the search library's XML result set writer: the set is kept in this JVM under its
 * locator, where {@link org.cytato.common.searchservice.searchlibrary.rsreader.RSXMLReader} finds it.
 */
public class RSXMLWriter extends LocalResultSet<ResultElementGeneric> {

	private RSXMLWriter() {
		super("xml", ResultElementGeneric.class);
	}

	public static RSXMLWriter getRSXMLWriter() {
		return new RSXMLWriter();
	}
}
