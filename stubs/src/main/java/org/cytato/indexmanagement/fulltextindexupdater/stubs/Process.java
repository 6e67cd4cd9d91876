package org.cytato.indexmanagement.fulltextindexupdater.stubs;

/**
 * Stand-in for the FullTextIndexUpdater's process request: the locator of the XML result set of rowsets to
 * apply, and whether the updater resource is destroyed after the update.
 */
public class Process {

	private boolean destroyAfterUpdate;
	private String resultSetLocation;

	public boolean isDestroyAfterUpdate() {
		return destroyAfterUpdate;
	}

	public void setDestroyAfterUpdate(boolean destroyAfterUpdate) {
		this.destroyAfterUpdate = destroyAfterUpdate;
	}

	public String getResultSetLocation() {
		return resultSetLocation;
	}

	public void setResultSetLocation(String resultSetLocation) {
		this.resultSetLocation = resultSetLocation;
	}
}
