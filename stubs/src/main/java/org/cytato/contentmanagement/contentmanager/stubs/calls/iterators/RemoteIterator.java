package org.cytato.contentmanagement.contentmanager.stubs.calls.iterators;

import java.util.Iterator;

/**
 * Stand-in for the content manager's iterator over remote results: here over results read in full.
 */
public class RemoteIterator<T> {

	private final Iterator<T> results;

	public RemoteIterator(Iterator<T> results) {
		this.results = results;
	}

	public boolean hasNext() {
		return results.hasNext();
	}

	public T next() {
		return results.next();
	}
}
