package org.cytato.common.searchservice.searchlibrary.rsreader;

import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementBLOBGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.LocalResultSet;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSLocator;
import org.cytato.common.searchservice.searchlibrary.rswriter.RSBLOBWriter;

/**
 * Stand-in for the search library's BLOB result set reader: the elements of the set an
 * {@link RSBLOBWriter} wrote under the locator.
 */
public class RSBLOBReader extends LocalResultSet<ResultElementBLOBGeneric> {

	private RSBLOBReader(RSLocator locator) throws Exception {
		super(locator, ResultElementBLOBGeneric.class);
	}

	public static RSBLOBReader getRSBLOBReader(RSLocator locator) throws Exception {
		return new RSBLOBReader(locator);
	}
}
