package org.cytato.indexmanagement.geoindexmanagement.stubs;

import java.io.Serializable;

/**
 * The notification that a resource's shared state changed: the changed properties.
 */
public class SharedStateChangeNotificationMessageType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * addCollectionID sets a one-entry array here. The field is null until it is set.
	 */
	private RPChangeType[] changedRPs;

	public RPChangeType[] getChangedRPs() {
		return changedRPs;
	}

	public void setChangedRPs(RPChangeType[] changedRPs) {
		this.changedRPs = changedRPs;
	}
}
