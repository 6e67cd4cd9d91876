package org.cytato.common.searchservice.searchlibrary.rsreader;

import java.util.List;

import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementBLOBGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSLocator;
import org.cytato.common.searchservice.searchlibrary.rswriter.RSBLOBWriter;

/**
 * Stand-in for the search library's BLOB result set reader: the elements of the set an
 * {@link RSBLOBWriter} wrote under the locator.
 */
public class RSBLOBReader {

	private final List<ResultElementBLOBGeneric> results;

	private RSBLOBReader(List<ResultElementBLOBGeneric> results) {
		this.results = results;
	}

	public static RSBLOBReader getRSBLOBReader(RSLocator locator) throws Exception {
		List<ResultElementBLOBGeneric> results = RSBLOBWriter.getResults(locator.getLocator());
		if (results == null)
			throw new Exception("No result set at " + locator.getLocator());
		return new RSBLOBReader(results);
	}

	public ResultElementBLOBGeneric[] getResults() {
		return results.toArray(new ResultElementBLOBGeneric[0]);
	}
}
