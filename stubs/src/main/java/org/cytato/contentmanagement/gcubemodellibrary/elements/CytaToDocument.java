package org.cytato.contentmanagement.gcubemodellibrary.elements;

/**
 * Stand-in for a document of a collection, as a view's reader returns it: its ID.
 */
public class CytaToDocument {

	private final String id;

	public CytaToDocument(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}
}
