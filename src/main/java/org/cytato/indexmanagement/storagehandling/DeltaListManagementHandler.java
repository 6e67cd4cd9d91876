package org.cytato.indexmanagement.storagehandling;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.components.uuid.UUIDGen;
import org.apache.axis.components.uuid.UUIDGenFactory;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.notifier.ISNotifier;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.common.IndexWSResource;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaActionType;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaFileInfoType;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaListManagerCreatedNotificationMessageType;
import org.cytato.indexmanagement.storagehandling.stubs.UpdateNotificationMessageType;
import org.globus.wsrf.encoding.ObjectSerializer;

/**
 * Keeps the delta list of an index for its management resource: the deltas in the order they
 * were added, and the ID of the collection their files belong to. A new delta is listed only if
 * the resource finds it valid; each listed delta, the manager's creation and the index's full
 * removal are announced through the IS notifier on the topics named by getTopic.
 */
public class DeltaListManagementHandler {

	/** Topic events: an Addition or Deletion delta was listed, a manager was created, the index was removed. */
	public static final String ADDITION = "DeltaFileAddition";
	public static final String DELETION = "DeltaFileDeletion";
	public static final String MANAGER_CREATION = "DeltaListManagerCreation";
	public static final String INDEX_REMOVAL = "IndexRemoval";

	private static CYTATOLog logger = new CYTATOLog(DeltaListManagementHandler.class);
	private static final UUIDGen uuidGen = UUIDGenFactory.getUUIDGen();

	private DeltaListManager resource;
	private String deltaCollectionID;
	private List<DeltaFileInfoType> deltaFileList = new ArrayList<DeltaFileInfoType>();

	/**
	 * An empty handler, whose state loadState reads.
	 */
	public DeltaListManagementHandler() {
	}

	/**
	 * A new, empty delta list for the resource; the name becomes the delta collection ID. The
	 * manager's creation is announced with the resource's EPR.
	 */
	public DeltaListManagementHandler(DeltaListManager resource, String name) throws Exception {
		this.resource = resource;
		this.deltaCollectionID = name;
		// This must come after the resource is set, because send reads its namespace and index ID.
		send(MANAGER_CREATION, new DeltaListManagerCreatedNotificationMessageType(resource.getEPR()));
	}

	/** The topic of an event of the index's delta list. */
	public static QName getTopic(String event, String namespace, String indexID) {
		// The local part is the event and the index ID joined by an underscore, e.g.
		// "IndexRemoval_" followed by the index ID.
		return new QName(namespace, event + "_" + indexID);
	}

	public synchronized void storeState(ObjectOutputStream oos) throws Exception {
		oos.writeObject(deltaCollectionID);
		// This writes a snapshot ArrayList taken under the lock, not the live list.
		oos.writeObject(new ArrayList<DeltaFileInfoType>(deltaFileList));
	}

	@SuppressWarnings("unchecked")
	public synchronized void loadState(ObjectInputStream ois, boolean firstLoad, DeltaListManager resource) throws Exception {
		this.resource = resource;
		// The reads must follow the order storeState writes in: the collection ID first, then the
		// list.
		deltaCollectionID = (String) ois.readObject();
		deltaFileList = (List<DeltaFileInfoType>) ois.readObject();
	}

	/**
	 * Lists the delta and announces it with its position, if the resource finds it valid, then
	 * stores the resource. Returns whether the delta was listed.
	 */
	public boolean addDeltaFile(DeltaFileInfoType deltaFileInfo) throws Exception {
		// A refused delta is neither listed nor stored, and the call returns false.
		if (!resource.isDeltaValid(deltaFileInfo)) {
			logger.warn("Delta " + deltaFileInfo + " refused by index " + resource.getIndexID());
			return false;
		}
		// Only the listing and its announcement share the lock, so the announced position always
		// matches the delta's index and announcements leave in list order. For example, the third
		// delta listed is announced with position 2.
		synchronized (this) {
			deltaFileList.add(deltaFileInfo);
			// Every action other than Deletion is announced on the Addition topic.
			send(deltaFileInfo.getDeltaAction() == DeltaActionType.Deletion ? DELETION : ADDITION,
					new UpdateNotificationMessageType(deltaFileInfo, deltaFileList.size() - 1));
		}
		resource.store();
		return true;
	}

	public synchronized DeltaFileInfoType[] getDeltaFileList() {
		return deltaFileList.toArray(new DeltaFileInfoType[deltaFileList.size()]);
	}

	public synchronized DeltaFileInfoType getDeltaFileInfo(int deltaFileIdx) {
		// An index outside 0 to size-1 throws IndexOutOfBoundsException.
		return deltaFileList.get(deltaFileIdx);
	}

	public String getDeltaCollectionID() {
		return deltaCollectionID;
	}

	/** Connects a lookup to the list; returns its connection ID. */
	public String connectLookup() {
		// A fresh UUID makes each connection ID distinct, even for the same collection.
		String connectionID = deltaCollectionID + "/" + uuidGen.nextUUID();
		logger.info("Lookup connected to the delta list of index " + resource.getIndexID() + ": " + connectionID);
		return connectionID;
	}

	/**
	 * Called when the resource is removed: on full destruction the index's removal is announced,
	 * so that its lookups remove themselves. A failure to announce it is logged.
	 */
	public void close() {
		try {
			// Other destruction modes announce nothing, and close never throws because of
			// announcing.
			if (resource.getDestructionMode() == IndexWSResource.DestructionMode.FULL_DESTRUCTION)
				send(INDEX_REMOVAL, resource.getIndexID());
		} catch (Exception e) {
			logger.error("Failed to announce the removal of index " + resource.getIndexID(), e);
		}
	}

	private void send(String event, Object message) throws Exception {
		QName topic = getTopic(event, resource.getNamespace(), resource.getIndexID());
		GHNContext.getImplementation(ISNotifier.class).send(topic, ObjectSerializer.toElement(message, topic));
	}
}
