package org.cytato.indexmanagement.forwardindexmanagement.stubs;

/**
 * An array of key descriptions in a message.
 */
public class KeyDescriptionArray {

	private KeyDescriptionType[] array;

	/**
	 * Wraps the given array as is, with no copy and no null check.
	 */
	public KeyDescriptionArray(KeyDescriptionType[] array) {
		this.array = array;
	}

	public KeyDescriptionType[] getArray() {
		return array;
	}
}
