package org.cytato.indexmanagement.fulltextindexmanagement.stubs;

/**
 * Stand-in for an array of strings in a FullTextIndexManagement message.
 */
public class StringArray {

	private final String[] array;

	public StringArray(String[] array) {
		this.array = array;
	}

	public String[] getArray() {
		return array;
	}
}
