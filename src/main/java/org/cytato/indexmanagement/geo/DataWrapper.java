package org.cytato.indexmanagement.geo;

import java.util.Map;

import com.vividsolutions.jts.geom.Envelope;

/**
 * One geo index entry as the ranking and refinement plugins see it: its ID, its minimum
 * bounding rectangle and the values of its other fields by name (DATE values are Long
 * milliseconds).
 */
public class DataWrapper {

	private final String id;
	private final Envelope mbr;
	private final Map<String, Object> values;

	/**
	 * The map is kept by reference, not copied, so later changes to it show in getValue.
	 */
	public DataWrapper(String id, Envelope mbr, Map<String, Object> values) {
		this.id = id;
		this.mbr = mbr;
		this.values = values;
	}

	public String getID() {
		return id;
	}

	public Envelope getMbr() {
		return mbr;
	}

	/** The value of the named field, or null if the entry has none. */
	public Object getValue(String name) {
		// Callers cast the result by the field's data type, for example a DATE value to Long.
		return values.get(name);
	}
}
