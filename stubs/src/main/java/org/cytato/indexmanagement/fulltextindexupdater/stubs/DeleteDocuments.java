package org.cytato.indexmanagement.fulltextindexupdater.stubs;

/**
 * Stand-in for the FullTextIndexUpdater's request to delete documents: their IDs.
 */
public class DeleteDocuments {

	private String[] document;

	public String[] getDocument() {
		return document;
	}

	public void setDocument(String[] document) {
		this.document = document;
	}
}
