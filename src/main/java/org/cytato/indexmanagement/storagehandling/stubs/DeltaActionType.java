package org.cytato.indexmanagement.storagehandling.stubs;

/**
 * What a delta does to the index: adds documents or deletes them.
 */
public enum DeltaActionType {
	Addition, Deletion;

	/**
	 * The constant's name: "Addition" or "Deletion".
	 */
	public String getValue() {
		return name();
	}
}
