package org.cytato.indexmanagement.forwardindexlookup.stubs;

import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionArray;

/**
 * The request for a new forward index lookup: the ID of the index it replicates and, only if the
 * index's manager is not there to give them, the index's key descriptions and collection IDs.
 */
public class CreateResource {

	private String indexID;
	/**
	 * This and collectionID may stay null when the index's manager is there to give them. This
	 * class checks neither.
	 */
	private KeyDescriptionArray keyDescription;
	private String[] collectionID;

	public String getIndexID() {
		return indexID;
	}

	public void setIndexID(String indexID) {
		this.indexID = indexID;
	}

	public KeyDescriptionArray getKeyDescription() {
		return keyDescription;
	}

	public void setKeyDescription(KeyDescriptionArray keyDescription) {
		this.keyDescription = keyDescription;
	}

	/**
	 * Answers the array held in the field, so changes to it show in the request.
	 */
	public String[] getCollectionID() {
		return collectionID;
	}

	public void setCollectionID(String[] collectionID) {
		this.collectionID = collectionID;
	}
}
