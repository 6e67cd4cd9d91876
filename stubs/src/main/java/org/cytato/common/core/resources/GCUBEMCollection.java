package org.cytato.common.core.resources;

import java.util.Calendar;

/**
 * Stand-in for the IS profile of a collection: its last update time.
 */
public class GCUBEMCollection {

	private final Calendar lastUpdateTime;

	public GCUBEMCollection(Calendar lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public Calendar getLastUpdateTime() {
		return lastUpdateTime;
	}
}
