package org.cytato.common.searchservice.searchlibrary.rsreader;

import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.LocalResultSet;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSLocator;
import org.cytato.common.searchservice.searchlibrary.rswriter.RSXMLWriter;

/**
 * Stand-in for the search library's XML result set reader: the elements of the set an
 * {@link RSXMLWriter} wrote under the locator.
 */
public class RSXMLReader extends LocalResultSet<ResultElementGeneric> {

	private RSXMLReader(RSLocator locator) throws Exception {
		super(locator, ResultElementGeneric.class);
	}

	public static RSXMLReader getRSXMLReader(RSLocator locator) throws Exception {
		return new RSXMLReader(locator);
	}
}
