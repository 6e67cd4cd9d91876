package org.cytato.indexmanagement.forwardindexlookup.stubs;

/**
 * A key of a forward index lookup: its name and the ID of the index type describing it.
 */
public class KeyDescriptionType {

	/**
	 * Both fields are null until set. The class does not check that the index type exists.
	 */
	private String indexTypeID;
	private String keyName;

	public String getIndexTypeID() {
		return indexTypeID;
	}

	public void setIndexTypeID(String indexTypeID) {
		this.indexTypeID = indexTypeID;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
}
