package org.cytato.common.searchservice.searchlibrary.resultset.elements;

/**
 * Stand-in for the search library's generic XML result element: a document's ID and its payload
 * (an XML record); the collection's ID it is made with is not kept, as no caller reads it.
 */
public class ResultElementGeneric {

	private final String docID;
	private final String payload;

	public ResultElementGeneric(String docID, String collectionID, String payload) {
		this.docID = docID;
		this.payload = payload;
	}

	public String getDocID() {
		return docID;
	}

	public String getPayload() {
		return payload;
	}
}
