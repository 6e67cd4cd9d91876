package org.cytato.indexmanagement.forwardindexupdater.stubs;

/**
 * Stand-in for the ForwardIndexUpdater factory's request for a new updater: the ID of the main index it updates.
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
