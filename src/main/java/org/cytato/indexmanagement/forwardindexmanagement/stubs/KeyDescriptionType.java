package org.cytato.indexmanagement.forwardindexmanagement.stubs;

import java.io.Serializable;

/**
 * A key of a forward index: its name and the ID of the index type describing it.
 */
public class KeyDescriptionType implements Serializable {

	/**
	 * Kept at 1, so serialized forms stay readable while the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	private String indexTypeID;
	private String keyName;

	/**
	 * Leaves both fields null until the setters are called.
	 */
	public KeyDescriptionType() {
	}

	public KeyDescriptionType(String indexTypeID, String keyName) {
		this.indexTypeID = indexTypeID;
		this.keyName = keyName;
	}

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
