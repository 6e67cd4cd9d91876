package org.cytato.indexmanagement.fulltextindexmanagement.stubs;

/**
 * Stand-in for the information of a full-text index: its collection IDs and its index type's name.
 */
public class GetIndexInformationResponse {

	private final StringArray collectionID;
	private final String indexTypeName;

	public GetIndexInformationResponse(StringArray collectionID, String indexTypeName) {
		this.collectionID = collectionID;
		this.indexTypeName = indexTypeName;
	}

	public StringArray getCollectionID() {
		return collectionID;
	}

	public String getIndexTypeName() {
		return indexTypeName;
	}
}
