package org.cytato.indexmanagement.incrementalindexupdater;

import java.util.ArrayList;
import java.util.List;

import org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers.IODesc;

/**
 * The objects added to and deleted from a monitored resource since its previous check.
 */
public class ResourceModificationList {

	/**
	 * Both lists are returned directly, so callers see and can change the live lists.
	 */
	private final List<IODesc> addedIDs = new ArrayList<IODesc>();
	private final List<IODesc> deletedIDs = new ArrayList<IODesc>();

	public List<IODesc> getAddedIDs() {
		return addedIDs;
	}

	public List<IODesc> getDeletedIDs() {
		return deletedIDs;
	}

	/**
	 * Duplicates are kept, and the order of calls is preserved.
	 */
	public void addAddedID(IODesc id) {
		addedIDs.add(id);
	}

	public void addDeletedID(IODesc id) {
		deletedIDs.add(id);
	}
}
