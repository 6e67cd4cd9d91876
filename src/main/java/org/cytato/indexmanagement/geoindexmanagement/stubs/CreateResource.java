package org.cytato.indexmanagement.geoindexmanagement.stubs;

/**
 * The request for a new geo index management resource: the index ID (none to take the resource
 * key), the index type ID, the collection IDs, the geographical system, the unit of measurement
 * and the number of decimals of the coordinates.
 */
public class CreateResource {

	/**
	 * When null, the resource key's value becomes the index ID.
	 */
	private String indexID;
	private String indexTypeID;
	/**
	 * The collection IDs the index starts with. They are passed on as args[3].
	 */
	private String[] collectionID;
	private String geographicalSystem;
	private String unitOfMeasurement;
	/**
	 * Passed on as args[6], where it is cast to Integer.
	 */
	private Integer numberOfDecimals;

	public String getIndexID() {
		return indexID;
	}

	public void setIndexID(String indexID) {
		this.indexID = indexID;
	}

	public String getIndexTypeID() {
		return indexTypeID;
	}

	public void setIndexTypeID(String indexTypeID) {
		this.indexTypeID = indexTypeID;
	}

	public String[] getCollectionID() {
		return collectionID;
	}

	public void setCollectionID(String[] collectionID) {
		this.collectionID = collectionID;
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
