package org.cytato.indexmanagement.common;

import javax.xml.namespace.QName;

import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.notifier.ISNotifier;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.globus.wsrf.encoding.ObjectSerializer;

/**
 * Base of the index management resources, which own an index's definition (its ID, type,
 * collections and fields) and its delta list; the homes of the management services remove
 * them through onResourceRemoval. A change of the shared state (the properties the index's other
 * resources copy) is announced through the IS notifier on the topic getSharedStateChangeTopic names.
 */
public abstract class IndexManagementWSResource extends IndexWSResource {

	/** The event of the topic on which shared-state changes are announced. */
	public static final String SHARED_STATE_CHANGE = "SharedStateChange";

	private static CYTATOLog logger = new CYTATOLog(IndexManagementWSResource.class);

	/** The topic of the shared-state changes of the index managed in this namespace. */
	public static QName getSharedStateChangeTopic(String namespace, String indexID) {
		// For index ID abc, the topic's local part is SharedStateChange_abc, so each index has its
		// own topic.
		return new QName(namespace, SHARED_STATE_CHANGE + "_" + indexID);
	}

	/**
	 * Sends the message (a Serializable description of the changed properties) to the consumers of
	 * the resource's shared-state topic; a failure to send is logged.
	 */
	protected void sendSharedStateChangeNotification(Object message) {
		QName topic = getSharedStateChangeTopic(getNamespace(), getIndexID());
		try {
			// The message is serialized into an element named by the topic QName.
			GHNContext.getImplementation(ISNotifier.class).send(topic, ObjectSerializer.toElement(message, topic));
		} catch (Exception e) {
			logger.error("Failed to announce a shared-state change of index " + getIndexID(), e);
		}
	}
}
