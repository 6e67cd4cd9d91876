package org.cytato.indexmanagement.common;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.namespace.QName;

import org.cytato.common.core.state.GCUBEWSResource;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.globus.wsrf.ResourceProperty;

/**
 * Base of the index WS-resources. It holds the resource properties every index resource has
 * (IndexID, CollectionID, Fields, IndexTypeName, and DocumentCount, Modified and
 * SupportedRelations, which lookups set), in the namespace of the resource's port type; it stores
 * and loads them, tells whether the resource is still initialising, and says how a removal
 * treats the index.
 */
public abstract class IndexWSResource extends GCUBEWSResource {

	/** How far the removal of the resource goes: the index's data too, or the resource only. */
	public enum DestructionMode {
		/**
		 * FULL_DESTRUCTION is the default.
		 */
		FULL_DESTRUCTION, REMOVAL_ONLY
	}

	public static final String RP_INDEX_ID = "IndexID";
	public static final String RP_COLLECTION_ID = "CollectionID";
	public static final String RP_FIELDS = "Fields";
	public static final String RP_INDEX_TYPE_NAME = "IndexTypeName";
	public static final String RP_DOCUMENT_COUNT = "DocumentCount";
	public static final String RP_MODIFIED = "Modified";
	public static final String RP_SUPPORTED_RELATIONS = "SupportedRelations";

	/** The properties this class creates, stores and loads, in the order they are stored. */
	private static final String[] RP_NAMES = { RP_INDEX_ID, RP_COLLECTION_ID, RP_FIELDS, RP_INDEX_TYPE_NAME,
			RP_DOCUMENT_COUNT, RP_MODIFIED, RP_SUPPORTED_RELATIONS };

	private static CYTATOLog logger = new CYTATOLog(IndexWSResource.class);

	private String namespace;
	private DestructionMode destructionMode = DestructionMode.FULL_DESTRUCTION;
	/**
	 * Guarded by this, so waitUntilInitialized returns at once unless the flag was set.
	 */
	private boolean isInitializing = false;

	/**
	 * Creates the common properties in the namespace and sets the index ID, index type name and
	 * collection IDs.
	 */
	protected void initialise(String namespace, String indexID, String indexTypeName, String[] collectionIDs) {
		// Must come before createProperty, which builds every QName in this namespace.
		this.namespace = namespace;
		for (String name : RP_NAMES)
			createProperty(name);
		// No setter exists, so IndexID is filled only here and in onLoad.
		getResourcePropertySet().get(RP_INDEX_ID).add(indexID);
		setIndexTypeName(indexTypeName);
		setCollectionID(collectionIDs);
	}

	/** Creates an empty property of this name in the resource's namespace, replacing any. */
	public void createProperty(String name) {
		getResourcePropertySet().add(new ResourceProperty(new QName(namespace, name)));
	}

	public String getNamespace() {
		return namespace;
	}

	public String getIndexID() {
		// Reads the first value only.
		return (String) getResourcePropertySet().get(RP_INDEX_ID).get(0);
	}

	public String getIndexTypeName() {
		return (String) getResourcePropertySet().get(RP_INDEX_TYPE_NAME).get(0);
	}

	/**
	 * Replaces any value, leaving exactly one.
	 */
	public void setIndexTypeName(String indexTypeName) {
		set(RP_INDEX_TYPE_NAME, indexTypeName);
	}

	public String[] getCollectionID() {
		return strings(RP_COLLECTION_ID);
	}

	/** Replaces the collection IDs; not through addCollectionID, which a subclass may extend. */
	public void setCollectionID(String[] collectionIDs) {
		// An empty array leaves the property empty.
		setAll(RP_COLLECTION_ID, collectionIDs);
	}

	public void addCollectionID(String collectionID) {
		getResourcePropertySet().get(RP_COLLECTION_ID).add(collectionID);
	}

	public String[] getFields() {
		return strings(RP_FIELDS);
	}

	public void setFields(String[] fields) {
		setAll(RP_FIELDS, fields);
	}

	public void addField(String field) {
		getResourcePropertySet().get(RP_FIELDS).add(field);
	}

	/**
	 * Stored as a single value. It is not a String, so it must not be read through strings.
	 */
	public void setDocumentCount(int documentCount) {
		set(RP_DOCUMENT_COUNT, documentCount);
	}

	public void setModified(Calendar modified) {
		set(RP_MODIFIED, modified);
	}

	public void setSupportedRelations(String[] relations) {
		setAll(RP_SUPPORTED_RELATIONS, relations);
	}

	public DestructionMode getDestructionMode() {
		return destructionMode;
	}

	public void setDestructionMode(DestructionMode destructionMode) {
		this.destructionMode = destructionMode;
	}

	/**
	 * notifyAll wakes every thread in waitUntilInitialized so each rechecks the flag.
	 */
	public synchronized void setIsInitializing(boolean isInitializing) {
		this.isInitializing = isInitializing;
		notifyAll();
	}

	/** Returns once the resource is not initialising, or early, with the flag set, if interrupted. */
	public synchronized void waitUntilInitialized() {
		try {
			// The loop rechecks after each wake, covering spurious wakeups and a flag set to true
			// again.
			while (isInitializing)
				wait();
		} catch (InterruptedException e) {
			// Restores the interrupt status so the caller can see it.
			Thread.currentThread().interrupt();
		}
	}

	/** Writes the namespace and the values of the common properties. */
	public void onStore(ObjectOutputStream oos) throws Exception {
		oos.writeObject(namespace);
		// Each property's values are copied into an ArrayList, a serializable list. They are
		// written in RP_NAMES order, which onLoad reads back in the same order.
		for (String name : RP_NAMES)
			oos.writeObject(new ArrayList<Object>(getResourcePropertySet().get(name).getValues()));
	}

	/** Reads back what onStore wrote and recreates the common properties. */
	@SuppressWarnings("unchecked")
	public void onLoad(ObjectInputStream ois, boolean firstLoad) throws Exception {
		namespace = (String) ois.readObject();
		// namespace was read first, so each property is recreated in the stored namespace before
		// its values are added.
		for (String name : RP_NAMES) {
			createProperty(name);
			for (Object value : (List<Object>) ois.readObject())
				getResourcePropertySet().get(name).add(value);
		}
	}

	/** Called when the resource is removed from its home; subclasses release what they hold. */
	public void onResourceRemoval() {
		// Only logs; subclasses that hold data override this.
		logger.debug("Removing the resource of index " + getIndexID() + " (" + destructionMode + ")");
	}

	private void set(String name, Object value) {
		// Clears first, so the property always ends with this one value.
		getResourcePropertySet().get(name).clear();
		getResourcePropertySet().get(name).add(value);
	}

	private void setAll(String name, String[] values) {
		getResourcePropertySet().get(name).clear();
		for (String value : values)
			getResourcePropertySet().get(name).add(value);
	}

	private String[] strings(String name) {
		List<Object> values = getResourcePropertySet().get(name).getValues();
		// A value that is not a String makes toArray throw ArrayStoreException, so use this only
		// for string properties.
		return values.toArray(new String[values.size()]);
	}
}
