package org.cytato.common.searchservice.searchlibrary.rsclient.elements;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Not a class of the search library: the plumbing its result set stand-ins share. A set is a list
 * of elements kept in this JVM under its locator; the writers (RSBLOBWriter, RSXMLWriter) make one
 * and add to it, the readers (RSBLOBReader, RSXMLReader) find it by its locator and read it.
 */
public class LocalResultSet<E> {

	private static final Map<String, List<?>> sets = new ConcurrentHashMap<String, List<?>>();

	private final Class<E> type;
	private final String locator;
	private final List<E> results;

	/** A new, empty set of elements of the type, its locator rs://local/KIND/UUID. */
	protected LocalResultSet(String kind, Class<E> type) {
		this.type = type;
		this.locator = "rs://local/" + kind + "/" + UUID.randomUUID();
		this.results = new ArrayList<E>();
		sets.put(locator, results);
	}

	/** The set written under the locator. */
	@SuppressWarnings("unchecked")
	protected LocalResultSet(RSLocator locator, Class<E> type) throws Exception {
		this.type = type;
		this.locator = locator.getLocator();
		this.results = (List<E>) sets.get(this.locator);
		if (results == null)
			throw new Exception("No result set at " + this.locator);
	}

	public void addResults(E element) {
		results.add(element);
	}

	public RSLocator getRSLocator(RSResourceWSRFType type) {
		return new RSLocator(locator);
	}

	public void close() {
	}

	/** The elements of the set, in the order written. */
	@SuppressWarnings("unchecked")
	public E[] getResults() {
		return results.toArray((E[]) Array.newInstance(type, 0));
	}
}
