package org.cytato.indexmanagement.forwardindexlookup.stubs;

/**
 * How many key value and document pairs a key of a forward index lookup holds.
 */
public class KeyCountType {

	private String keyName;
	/**
	 * An int that is 0 until set, so a count of 0 does not show whether the key is empty or the
	 * count was never set.
	 */
	private int count;

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
