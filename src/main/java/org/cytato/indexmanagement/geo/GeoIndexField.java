package org.cytato.indexmanagement.geo;

/**
 * A field that a geo index keeps beside each entry's MBR.
 */
public class GeoIndexField {

	/** The data types of a field; DATE values are Long milliseconds. */
	public enum DataType { STRING, INT, FLOAT, DATE }

	public final String name;
	public final DataType dataType;

	/**
	 * Both fields are final, so a field's name and type never change after construction.
	 */
	public GeoIndexField(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}
}
