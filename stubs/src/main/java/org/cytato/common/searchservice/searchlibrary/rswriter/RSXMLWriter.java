package org.cytato.common.searchservice.searchlibrary.rswriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSLocator;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSResourceWSRFType;

/**
 * Stand-in for the search library's XML result set writer: the set is kept in this JVM under its
 * locator, where {@link org.cytato.common.searchservice.searchlibrary.rsreader.RSXMLReader} finds it.
 */
public class RSXMLWriter {

	private static final Map<String, List<ResultElementGeneric>> sets = new ConcurrentHashMap<String, List<ResultElementGeneric>>();

	private final String locator = "rs://local/xml/" + UUID.randomUUID();
	private final List<ResultElementGeneric> results = new ArrayList<ResultElementGeneric>();

	private RSXMLWriter() {
		sets.put(locator, results);
	}

	public static RSXMLWriter getRSXMLWriter() {
		return new RSXMLWriter();
	}

	/** The elements written under a locator, or null. */
	public static List<ResultElementGeneric> getResults(String locator) {
		return sets.get(locator);
	}

	public void addResults(ResultElementGeneric element) {
		results.add(element);
	}

	public RSLocator getRSLocator(RSResourceWSRFType type) {
		return new RSLocator(locator);
	}

	public void close() {
	}
}
