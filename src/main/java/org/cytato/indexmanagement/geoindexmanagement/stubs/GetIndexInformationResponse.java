/*
 * A mutable holder without checks: each setter stores its argument and each getter returns it, so
 * every field is null until set. Collection IDs and fields come wrapped in StringArray, so read
 * them with getArray after a null check on the wrapper.
 */
package org.cytato.indexmanagement.geoindexmanagement.stubs;

/**
 * The information of a geo index: its ID, index type name, collection IDs, fields, geographical
 * system, unit of measurement and number of decimals.
 */
public class GetIndexInformationResponse {

	private String indexID;
	/**
	 * A type name, where CreateResource carries an index type ID.
	 */
	private String indexTypeName;
	private StringArray collectionID;
	private StringArray fields;
	private String geographicalSystem;
	private String unitOfMeasurement;
	/**
	 * Boxed, so null means unset; unboxing a null value into an int throws NullPointerException.
	 */
	private Integer numberOfDecimals;

	public String getIndexID() {
		return indexID;
	}

	public void setIndexID(String indexID) {
		this.indexID = indexID;
	}

	public String getIndexTypeName() {
		return indexTypeName;
	}

	public void setIndexTypeName(String indexTypeName) {
		this.indexTypeName = indexTypeName;
	}

	public StringArray getCollectionID() {
		return collectionID;
	}

	public void setCollectionID(StringArray collectionID) {
		this.collectionID = collectionID;
	}

	public StringArray getFields() {
		return fields;
	}

	public void setFields(StringArray fields) {
		this.fields = fields;
	}

	public String getGeographicalSystem() {
		return geographicalSystem;
	}

	public void setGeographicalSystem(String geographicalSystem) {
		this.geographicalSystem = geographicalSystem;
	}

	public String getUnitOfMeasurement() {
		return unitOfMeasurement;
	}

	public void setUnitOfMeasurement(String unitOfMeasurement) {
		this.unitOfMeasurement = unitOfMeasurement;
	}

	public Integer getNumberOfDecimals() {
		return numberOfDecimals;
	}

	public void setNumberOfDecimals(Integer numberOfDecimals) {
		this.numberOfDecimals = numberOfDecimals;
	}
}
