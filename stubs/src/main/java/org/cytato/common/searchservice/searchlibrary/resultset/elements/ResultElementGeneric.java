package org.cytato.common.searchservice.searchlibrary.resultset.elements;

/**
 * Stand-in for the search library's generic XML result element: a document's ID, its collection's
 * ID and its payload (an XML record).
 */
public class ResultElementGeneric {

	private final String docID;
	private final String collectionID;
	private final String payload;

	public ResultElementGeneric(String docID, String collectionID, String payload) {
		this.docID = docID;
		this.collectionID = collectionID;
		this.payload = payload;
	}

	public String getDocID() {
		return docID;
	}

	public String getCollectionID() {
		return collectionID;
	}

	public String getPayload() {
		return payload;
	}
}
