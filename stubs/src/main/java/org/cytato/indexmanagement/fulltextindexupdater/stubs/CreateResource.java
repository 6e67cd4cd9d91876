package org.cytato.indexmanagement.fulltextindexupdater.stubs;

/**
 * Stand-in for the FullTextIndexUpdater factory's request for a new updater: the ID of the main index it updates.
 */
public class CreateResource {

	private String mainIndexID;

	public String getMainIndexID() {
		return mainIndexID;
	}

	public void setMainIndexID(String mainIndexID) {
		this.mainIndexID = mainIndexID;
	}
}
