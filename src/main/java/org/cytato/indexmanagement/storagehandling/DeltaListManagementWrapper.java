package org.cytato.indexmanagement.storagehandling;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.indexmanagement.common.IndexNotificationConsumer;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaFileInfoType;
import org.globus.wsrf.core.notification.SubscriptionManager;

/**
 * The delta list manager of an index as a DeltaFileConsumer sees it: empty until the manager is
 * known, then its delta list and delta collection ID, the lookup's connection, and the
 * subscriptions to the list's notifications, which can be made while it is still empty.
 */
public interface DeltaListManagementWrapper {

	/** Whether no manager is known yet. */
	boolean isEmpty();

	EndpointReferenceType getIndexManagerEPR();

	/** Connects to the manager at this EPR. */
	void setIndexManagerEPR(EndpointReferenceType indexManagerEPR) throws Exception;

	/** The ID of the collection of the delta files, or null while empty. */
	String getDeltaCollectionID() throws Exception;

	/**
	 * The deltas in list order; a delta's index here is the position getDeltaFileInfo takes.
	 */
	DeltaFileInfoType[] getDeltaFileList() throws Exception;

	/**
	 * The position is the one update notifications carry for a delta.
	 */
	DeltaFileInfoType getDeltaFileInfo(int deltaFileIdx) throws Exception;

	/** Connects a lookup to the manager's list; returns the connection ID. */
	String connectLookup() throws Exception;

	SubscriptionManager subscribeForAdditions(IndexNotificationConsumer consumer) throws Exception;

	SubscriptionManager subscribeForDeletions(IndexNotificationConsumer consumer) throws Exception;

	SubscriptionManager subscribeForIndexRemoval(IndexNotificationConsumer consumer) throws Exception;

	/**
	 * The event through which a wrapper made while empty can learn of a manager created later.
	 */
	SubscriptionManager subscribeForManagerCreation(IndexNotificationConsumer consumer) throws Exception;
}
