package org.cytato.indexmanagement.forwardindexmanagement.stubs;

/**
 * The request for a new forward index management resource: the index ID (none to take the
 * resource key), the collection IDs, the key descriptions and the content type.
 */
public class CreateResource {

	private String indexID;
	/**
	 * A bare String[] here, while GetIndexInformationResponse wraps collection IDs in StringArray.
	 */
	private String[] collectionID;
	private KeyDescriptionArray keyDescription;
	private String contentType;

	public String getIndexID() {
		return indexID;
	}

	public void setIndexID(String indexID) {
		this.indexID = indexID;
	}

	public String[] getCollectionID() {
		return collectionID;
	}

	/**
	 * Stores the caller's array itself, so later changes to it show through the getter.
	 */
	public void setCollectionID(String[] collectionID) {
		this.collectionID = collectionID;
	}

	public KeyDescriptionArray getKeyDescription() {
		return keyDescription;
	}

	public void setKeyDescription(KeyDescriptionArray keyDescription) {
		this.keyDescription = keyDescription;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
