package org.cytato.common.searchservice.searchlibrary.rsreader;

import java.util.List;

import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSLocator;
import org.cytato.common.searchservice.searchlibrary.rswriter.RSXMLWriter;

/**
 * Stand-in for the search library's XML result set reader: the elements of the set an
 * {@link RSXMLWriter} wrote under the locator.
 */
public class RSXMLReader {

	private final List<ResultElementGeneric> results;

	private RSXMLReader(List<ResultElementGeneric> results) {
		this.results = results;
	}

	public static RSXMLReader getRSXMLReader(RSLocator locator) throws Exception {
		List<ResultElementGeneric> results = RSXMLWriter.getResults(locator.getLocator());
		if (results == null)
			throw new Exception("No result set at " + locator.getLocator());
		return new RSXMLReader(results);
	}

	public ResultElementGeneric[] getResults() {
		return results.toArray(new ResultElementGeneric[0]);
	}
}
