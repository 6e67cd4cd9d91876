package org.globus.wsrf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Stand-in for a resource property: a qualified name and an ordered list of values.
 */
public class ResourceProperty {

	private final ResourcePropertyMetaData metaData;
	private final List<Object> values = new ArrayList<Object>();

	public ResourceProperty(QName name) {
		metaData = new ResourcePropertyMetaData(name);
	}

	public ResourcePropertyMetaData getMetaData() {
		return metaData;
	}

	public synchronized Object get(int index) {
		return values.get(index);
	}

	public synchronized int size() {
		return values.size();
	}

	public synchronized void add(Object value) {
		values.add(value);
	}

	public synchronized boolean remove(Object value) {
		return values.remove(value);
	}

	public synchronized void clear() {
		values.clear();
	}

	/** A copy of the values, in order. */
	public synchronized List<Object> getValues() {
		return new ArrayList<Object>(values);
	}
}
