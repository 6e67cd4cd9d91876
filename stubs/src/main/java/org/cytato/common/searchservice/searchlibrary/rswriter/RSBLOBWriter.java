package org.cytato.common.searchservice.searchlibrary.rswriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementBLOBGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSLocator;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSResourceWSRFType;

/**
 * Stand-in for the search library's BLOB result set writer: the set is kept in this JVM under its
 * locator, where {@link org.cytato.common.searchservice.searchlibrary.rsreader.RSBLOBReader}
 * finds it.
 */
public class RSBLOBWriter {

	private static final Map<String, List<ResultElementBLOBGeneric>> sets = new ConcurrentHashMap<String, List<ResultElementBLOBGeneric>>();

	private final String locator = "rs://local/blob/" + UUID.randomUUID();
	private final List<ResultElementBLOBGeneric> results = new ArrayList<ResultElementBLOBGeneric>();

	private RSBLOBWriter() {
		sets.put(locator, results);
	}

	public static RSBLOBWriter getRSBLOBWriter() {
		return new RSBLOBWriter();
	}

	/** The elements written under a locator, or null. */
	public static List<ResultElementBLOBGeneric> getResults(String locator) {
		return sets.get(locator);
	}

	public void addResults(ResultElementBLOBGeneric element) {
		results.add(element);
	}

	public RSLocator getRSLocator(RSResourceWSRFType type) {
		return new RSLocator(locator);
	}

	public void close() {
	}
}
