package org.cytato.indexmanagement.storagehandling;

import java.util.List;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATOServiceContext;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.client.ISClient;
import org.cytato.common.core.informationsystem.client.RPDocument;
import org.cytato.common.core.informationsystem.client.queries.WSResourceQuery;
import org.cytato.common.core.types.VOID;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.common.IndexNotificationConsumer;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaFileInfoType;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaListManagementPortType;
import org.cytato.indexmanagement.storagehandling.stubs.service.DeltaListManagementServiceAddressingLocator;
import org.globus.wsrf.core.notification.SubscriptionManager;

/**
 * The delta list manager of an index reached through the delta list port type at the management
 * resource's EPR. The resource is found through the IS by its IndexID property in the management
 * namespace, or its EPR is given; until one is known the wrapper is empty. Its notifications are
 * subscribed by topic (index ID and management namespace), so a subscription made while empty
 * holds for a manager created later.
 */
public class RemoteDeltaListManager implements DeltaListManagementWrapper {

	private static CYTATOLog logger = new CYTATOLog(RemoteDeltaListManager.class);

	/**
	 * Index ID and namespace are fixed at construction. They name the notification topics, so
	 * subscriptions never depend on which manager, if any, is known.
	 */
	private final String indexID;
	private final String namespace;
	private EndpointReferenceType indexManagerEPR;
	/**
	 * Null until a manager is known, and isEmpty reports only that. Guarded by this object's lock,
	 * as is indexManagerEPR.
	 */
	private DeltaListManagementPortType port;

	/** Looks up the management resource of the index in the namespace through the IS. */
	public RemoteDeltaListManager(String indexID, CYTATOServiceContext context, String namespace) throws Exception {
		this.indexID = indexID;
		this.namespace = namespace;
		ISClient client = GHNContext.getImplementation(ISClient.class);
		WSResourceQuery query = client.getQuery(WSResourceQuery.class);
		// Only resources whose IndexID property lies in exactly this namespace and equals the
		// index ID match.
		query.addGenericCondition("$result/child::*[local-name()='IndexID' and namespace-uri(.)='" + namespace + "']/string() eq '" + indexID + "'");
		List<RPDocument> found = client.execute(query, context.getScope());
		// Finding no manager is not an error: the wrapper stays empty until setIndexManagerEPR is
		// called. If several resources match, the first one returned is used.
		if (found.isEmpty())
			logger.info("No delta list manager of index " + indexID + " yet");
		else
			setIndexManagerEPR(found.get(0).getEndpoint());
	}

	/** Uses the management resource at the EPR; the namespace is that of its key. */
	public RemoteDeltaListManager(String indexID, EndpointReferenceType indexManagerEPR, CYTATOServiceContext context) throws Exception {
		this.indexID = indexID;
		// The EPR must carry a resource key with a qualified name; the namespace is taken from
		// that name rather than given.
		this.namespace = indexManagerEPR.getResourceKey().getName().getNamespaceURI();
		setIndexManagerEPR(indexManagerEPR);
	}

	public synchronized boolean isEmpty() {
		return port == null;
	}

	public synchronized EndpointReferenceType getIndexManagerEPR() {
		return indexManagerEPR;
	}

	/**
	 * Replaces any manager known before. EPR and port are set together under the lock, so readers
	 * never see one without the other.
	 */
	public synchronized void setIndexManagerEPR(EndpointReferenceType indexManagerEPR) {
		this.indexManagerEPR = indexManagerEPR;
		port = new DeltaListManagementServiceAddressingLocator().getDeltaListManagementPortTypePort(indexManagerEPR);
		logger.info("Delta list manager of index " + indexID + ": " + indexManagerEPR);
	}

	public String getDeltaCollectionID() throws Exception {
		// Unlike the other reads, this one answers null while empty instead of throwing.
		return isEmpty() ? null : port().getDeltaCollectionID(new VOID());
	}

	public DeltaFileInfoType[] getDeltaFileList() throws Exception {
		return port().getDeltaFileList(new VOID());
	}

	public DeltaFileInfoType getDeltaFileInfo(int deltaFileIdx) throws Exception {
		return port().getDeltaFileInfo(deltaFileIdx);
	}

	public String connectLookup() throws Exception {
		return port().connectLookup(new VOID());
	}

	public SubscriptionManager subscribeForAdditions(IndexNotificationConsumer consumer) throws Exception {
		return subscribe(DeltaListManagementHandler.ADDITION, consumer);
	}

	public SubscriptionManager subscribeForDeletions(IndexNotificationConsumer consumer) throws Exception {
		return subscribe(DeltaListManagementHandler.DELETION, consumer);
	}

	public SubscriptionManager subscribeForIndexRemoval(IndexNotificationConsumer consumer) throws Exception {
		return subscribe(DeltaListManagementHandler.INDEX_REMOVAL, consumer);
	}

	public SubscriptionManager subscribeForManagerCreation(IndexNotificationConsumer consumer) throws Exception {
		return subscribe(DeltaListManagementHandler.MANAGER_CREATION, consumer);
	}

	private SubscriptionManager subscribe(String event, IndexNotificationConsumer consumer) throws Exception {
		// The topic depends only on event, namespace and index ID, so it can be subscribed while
		// empty and still holds after the manager changes.
		return new SubscriptionManager(DeltaListManagementHandler.getTopic(event, namespace, indexID), consumer);
	}

	/**
	 * Only the field read takes the lock. Callers make the remote call after it is released, so a
	 * slow call does not hold up setIndexManagerEPR.
	 */
	private synchronized DeltaListManagementPortType port() throws Exception {
		if (port == null)
			throw new Exception("No delta list manager of index " + indexID + " is known");
		return port;
	}
}
