package org.cytato.indexmanagement.forwardindexmanagement.stubs;

/**
 * An array of strings in a message.
 */
public class StringArray {

	private String[] array;

	/**
	 * Wraps the given array as is, with no copy and no null check.
	 */
	public StringArray(String[] array) {
		this.array = array;
	}

	public String[] getArray() {
		return array;
	}
}
