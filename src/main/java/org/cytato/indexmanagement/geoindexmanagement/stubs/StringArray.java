package org.cytato.indexmanagement.geoindexmanagement.stubs;

/**
 * An array of strings in a message.
 */
public class StringArray {

	private String[] array;

	public StringArray() {
	}

	/**
	 * Keeps the given array itself, not a copy.
	 */
	public StringArray(String[] array) {
		this.array = array;
	}

	public String[] getArray() {
		return array;
	}

	public void setArray(String[] array) {
		this.array = array;
	}
}
