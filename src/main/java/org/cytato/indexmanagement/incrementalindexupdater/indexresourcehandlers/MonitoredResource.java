package org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers;

import org.cytato.indexmanagement.incrementalindexupdater.ResourceModificationList;

public abstract class MonitoredResource {
	/**
	 * Should be implemented to check if changes have been made since last time this method was called.
	 * @return ResourceModificationList the list of changes
	 */
	public abstract ResourceModificationList checkForModifications() throws Exception;

	/**
	 * Should be implemented to perform first time initialization.
	 * @param loadFromDisk true if the state stored by an earlier run is to be read back.
	 */
	public abstract void firstTimeInitialization(boolean loadFromDisk) throws Exception;

	/**
	 * Should be implemented to release any pending resources.
	 */
	public abstract void cleanUp();

	/**
	 * Should be implemented to provide the unique resource ID
	 * @return unique resource ID
	 */
	public abstract String getID();

	/**
	 * Two monitored resources are equal exactly when their IDs are equal, whatever their concrete
	 * class, so getID must not return null once the object sits in a set or map key.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof MonitoredResource) {
			MonitoredResource m = (MonitoredResource) obj;
			return getID().equals(m.getID());
		} 
		else
			return false;
	}

	/**
	 * Kept consistent with equals by hashing the same ID; an ID that changes while stored in a
	 * hash collection would make the entry unreachable.
	 */
	public int hashCode() {
		return getID().hashCode();
	}
}
