package org.cytato.indexmanagement.forwardindexlookup;

import gr.uoa.di.madgik.grs.writer.GRS2WriterException;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATORemotePortTypeContext;
import org.cytato.common.core.security.CYTATOSecurityManager;
import org.cytato.common.core.state.GCUBEWSResourceKey;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.bdbwrapper.BDBWrapper;
import org.cytato.indexmanagement.common.ForwardIndexType;
import org.cytato.indexmanagement.common.IndexException;
import org.cytato.indexmanagement.common.IndexLookupWSResource;
import org.cytato.indexmanagement.common.IndexWSResource;
import org.cytato.indexmanagement.common.ResultType;
import org.cytato.indexmanagement.forwardindexlookup.stubs.KeyCountType;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.ForwardIndexManagementPortType;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.GetIndexInformation;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.GetIndexInformationResponse;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionType;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.service.ForwardIndexManagementServiceAddressingLocator;
import org.cytato.indexmanagement.resourceregistry.RRadaptor;
import org.cytato.indexmanagement.storagehandling.DeltaFileConsumer;
import org.cytato.indexmanagement.storagehandling.IndexReplicator;
import org.w3c.dom.Element;

/**
 * 
 * The lookup portion of the Forward index which provides the root of each index
 * partition.
 * <p/>
 * 
 * It mainly stores information about the types of keys contained in the index.
 */
public class ForwardIndexLookupResource extends IndexLookupWSResource implements IndexReplicator {

	/**
	 * Resource property names; each is registered with createProperty in both initialise and
	 * onLoad before it is read or written.
	 */
	public static final String RP_KEY_DESCRIPTION = "KeyDescription";

	public static final String RP_KEY_COUNT = "KeyCount";

	public static final String RP_CONTENT_TYPE = "ContentType";

	/**
	 * Retry limit for both the manager lookup and the field-info request in updateColIDsAndFields.
	 */
	private static final int MAX_ATTEMPTS = 10;
	
	/**
	 * Milliseconds, as passed to Thread.sleep. With MAX_ATTEMPTS of 10, the manager lookup can
	 * block for about 10 x 2000 ms = 20 s before giving up.
	 */
	private static final long WAIT_PERIOD = 2000;

	static CYTATOLog logger = new CYTATOLog(ForwardIndexLookupService.class);

	private BDBWrapper db;
	
	/**
	 * Field names matching presentable properties
	 */
	private ArrayList<String> presentableFields = new ArrayList<String>();
	/**
	 * Field names matching searchable properties
	 */
	private ArrayList<String> searchableFields = new ArrayList<String>();
	
	/**
	 * Kept so that onStore can write it and onLoad can hand it back to the delta consumer.
	 */
	private int deltaListStartIdx;

	private DeltaFileConsumer deltaFileConsumer;
	
	

	/**
	 * @see org.cytato.indexmanagement.common.IndexLookupWSResource.initialise(java.lang.Object...)
	 */
	protected void initialise(Object... args) throws Exception {
		// Arguments are positional: args[1] through args[7] must hold the index ID, collection
		// IDs, key descriptions, head EPR, head flag, delta start and delta end. args[0] is not
		// read here, and deltaListEndIdx is only logged.
		setIsInitializing(true);
		String indexID = (String) args[1];
		String[] collectionID = (String[]) args[2];
		KeyDescriptionType[] keyDescription = (KeyDescriptionType[]) args[3];
		EndpointReferenceType headEPR = (EndpointReferenceType) args[4];
		Boolean isHeadPartition = (Boolean) args[5];
		Integer deltaListStartIdx = (Integer) args[6];
		Integer deltaListEndIdx = (Integer) args[7];

		//transform the type argument to the stubs version
		org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType[] lookupKeyDescription = new org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType[keyDescription.length]; 
		// Copies the management-stub key descriptions into the lookup-stub type that the
		// KeyDescription property holds.
		for(int i=0; i<keyDescription.length; i++){
			lookupKeyDescription[i] = new org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType();
			lookupKeyDescription[i].setIndexTypeID(keyDescription[i].getIndexTypeID());
			lookupKeyDescription[i].setKeyName(keyDescription[i].getKeyName());			
		}

		// One zero count per key, in key description order. mergeAddition later overwrites these
		// by index, so this order must match the key order given to BDBWrapper.
		KeyCountType[] keyCount = new KeyCountType[keyDescription.length];
		for (int i = 0; i < keyDescription.length; i++) {
			keyCount[i] = new KeyCountType();
			keyCount[i].setKeyName(keyDescription[i].getKeyName());
			keyCount[i].setCount(0);
		}
		// Supported relations come from BDBWrapper, so the base class advertises only what the
		// database can evaluate.
		super.initialise(ForwardIndexLookupContext.getPortTypeContext().getNamespace(), ForwardIndexLookupFactoryService.MANAGEMENT_NAMESPACE, indexID, "MultipleKeys", collectionID, ServiceContext.getContext().getPersistenceRoot().getAbsolutePath() + "/",BDBWrapper.SupportedRelations);
		logger.debug(" >>> ForwardIndesLookupResource.initialiase");
		String msg = "IndexID " + indexID + "\n" + "collectionIDs " + collectionID + "\n" + "headEPR " + headEPR + "\n" + "isHeadPartition " + isHeadPartition + "\n" + "deltaListStartIdx " + deltaListStartIdx + "\n" + "deltaListEndIdx " + deltaListEndIdx + "\n" + "indexDir " + getIndexDataDirectory() + "\n" + "KeyDescription: ";
		for (int i = 0; i < lookupKeyDescription.length; i++) {
			msg += lookupKeyDescription[i].getIndexTypeID() + "-" + lookupKeyDescription[i].getKeyName() + "/";
		}
		logger.debug(msg);

		try {
			// set delta list consumer
			deltaFileConsumer = new DeltaFileConsumer(this, this, deltaListStartIdx);

			// create dynamic properties

			createProperty(RP_KEY_DESCRIPTION);
			// The properties must exist before the setters below, which clear and fill them.
			createProperty(RP_KEY_COUNT);
			createProperty(RP_CONTENT_TYPE);

			// initialize RP set
			setKeyDescription(lookupKeyDescription);
			// initDatabase reads the key description back from the property, so it must be set
			// first.
			setKeyCount(keyCount);

			// initialize bdb
			initDatabase();

			// The consumer above was given the local value; the field copy is what onStore
			// persists.
			this.deltaListStartIdx = deltaListStartIdx;

			logger.info("Creating ForwardIndexLookup resource/partition with the key[" + ((GCUBEWSResourceKey) getID()).toString() + "] for index [" + indexID + "]" + " starting from DeltaFile #" + deltaListStartIdx);

		} catch (Exception e) {
			logger.error(" *** ForwardIndexLookupResource.initialise error *** ", e);
			// The failure is logged and rethrown wrapped, so the caller still sees the cause.
			throw new Exception(" *** ForwardIndexLookupResource.initialise error *** ", e);
		}
		setIsInitializing(false);
		logger.debug(" <<< ForwardIndexLookupResource.initialiase");

	}


	/**
	 * Called when the resource is serialized to a file
	 * 
	 * @param oos
	 *            ObjectOutputStream to write to
	 * @throws Exception
	 *             on error
	 */
	@Override
	public void onStore(ObjectOutputStream oos) throws Exception {
		super.onStore(oos);
		// The write order must match the read order in onLoad exactly: key descriptions as count
		// then (indexTypeID, keyName) pairs, key counts as count then (keyName, int) pairs, the
		// delta start index, and the consumer state. ContentType is not written.
		oos.writeInt(getResourcePropertySet().get(RP_KEY_DESCRIPTION).size());
		for (int i = 0; i < getResourcePropertySet().get(RP_KEY_DESCRIPTION).size(); i++) {
			oos.writeObject(((org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType)getResourcePropertySet().get(RP_KEY_DESCRIPTION).get(i)).getIndexTypeID());
			oos.writeObject(((org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType)getResourcePropertySet().get(RP_KEY_DESCRIPTION).get(i)).getKeyName());
		}
		oos.writeInt(getResourcePropertySet().get(RP_KEY_COUNT).size());
		for (int i = 0; i < getResourcePropertySet().get(RP_KEY_COUNT).size(); i++) {
			oos.writeObject(((KeyCountType)getResourcePropertySet().get(RP_KEY_COUNT).get(i)).getKeyName());
			oos.writeInt(((KeyCountType)getResourcePropertySet().get(RP_KEY_COUNT).get(i)).getCount());
		}
		oos.writeInt(deltaListStartIdx);
		deltaFileConsumer.storeState(oos);
	}

	/**
	 * Called when resource is loaded from the filesystem
	 * 
	 * @param ois
	 *            ObjectInputStream
	 * @param firstLoad
	 *            boolean true if this is the first time this resource is loaded
	 *            into memory
	 * @throws Exception
	 *             on error
	 */
	@Override
	public void onLoad(ObjectInputStream ois, boolean firstLoad) throws Exception {
		// Mirrors initialise, but rebuilds state from the stream instead of the arguments.
		setIsInitializing(true);
		super.onLoad(ois, firstLoad);
		// Supported relations are not read from the stream; they are taken again from BDBWrapper.
		setSupportedRelations(BDBWrapper.SupportedRelations);
		
		// create dynamic properties
		createProperty(RP_KEY_DESCRIPTION);
		createProperty(RP_KEY_COUNT);
		createProperty(RP_CONTENT_TYPE);
		// read transient fields
		int size = ois.readInt();
		org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType[] keyDescription = new org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType[size];
		for (int i = 0; i < size; i++) {
			keyDescription[i] = new org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType();
			keyDescription[i].setIndexTypeID((String) ois.readObject());
			keyDescription[i].setKeyName((String) ois.readObject());
		}
		size = ois.readInt();
		KeyCountType[] keyCount = new KeyCountType[size];
		for (int i = 0; i < size; i++) {
			keyCount[i] = new KeyCountType();
			keyCount[i].setKeyName((String) ois.readObject());
			keyCount[i].setCount(ois.readInt());
		}
		// This must be read before the consumer state, which follows it in the stream.
		deltaListStartIdx = ois.readInt();
		// set RP values
		setKeyDescription(keyDescription);
		setKeyCount(keyCount);
		// initialize bdb
		initDatabase();
		// set delta list consumer
		deltaFileConsumer = new DeltaFileConsumer();
		// The consumer is rebuilt only after db exists, and is given the restored delta start
		// index.
		deltaFileConsumer.loadState(ois, firstLoad, this, this, deltaListStartIdx);
		// the following operation requires RP values to be set
		updateColIDsAndFields();
		setIsInitializing(false);
		
		// updateColIDsAndFields above may block for retries against the IS, so loading can take
		// tens of seconds.
		logger.debug("Resource termination time after onLoad is: " + this.getTerminationTime());
	}

	/**
	 * Called when the resource is removed from memory and/or the filesystem.
	 * State files should be cleared here too if the resource isn't to be
	 * serialised.
	 */
	@Override
	public void onResourceRemoval() {
		// Errors are logged and not rethrown, so removal continues even if closing fails.
		try {
			super.onResourceRemoval();
			deltaFileConsumer.close();
			// The database is closed only on full destruction; in other modes db is left open.
			if (getDestructionMode() == IndexWSResource.DestructionMode.FULL_DESTRUCTION) {
				db.close();
			}
		} catch (Exception e) {
			logger.error("*** deregister forwardindexlookup resource failed (" + ((GCUBEWSResourceKey) getID()).toString() + ") with the id [" + getIndexID() + "] from IS", e);
		}
	}

	/**
	 * Helper method for initializing the database by creating a new BDBWrapper
	 * object.
	 * 
	 * @throws Exception
	 *             Thrown of initialization fails.
	 */
	private void initDatabase() throws Exception {
		// Key names and index types are built in key description order. Position i in each array
		// describes the same key, and getNumKeys results are matched by that position.
		String indexID = getIndexID();
		String treeDir = getIndexDataDirectory();
		org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType[] keyDescription = getKeyDescription();
		String[] keyNames = new String[keyDescription.length];
		for (int i = 0; i < keyNames.length; i++) {
			keyNames[i] = keyDescription[i].getKeyName();
		}
		ForwardIndexType[] fwdType = new ForwardIndexType[keyDescription.length];
		for (int i = 0; i < fwdType.length; i++) {
			fwdType[i] = new ForwardIndexType(keyDescription[i].getIndexTypeID(),ServiceContext.getContext().getScope());
		}
		String resourceId = ((GCUBEWSResourceKey) getID()).getValue();
		// The database is named indexID + "_" + resource key value, so each partition resource has
		// its own store under the index data directory.
		logger.trace("Berkeley DB name: " + indexID + "_" + resourceId);
		db = new BDBWrapper(treeDir, indexID, resourceId, keyNames, fwdType);
	}

	/**
	 * Returns the ContentType of data this index holds.
	 * 
	 * @return ContentType of this index.
	 */
	public String getContentType() {
		// Requires setContentType to have been called on this instance; the property starts empty,
		// and get(0) on an empty list throws.
		return (String) getResourcePropertySet().get(RP_CONTENT_TYPE).get(0);
	}

	/**
	 * Sets the ContentType of data this index holds.
	 * 
	 * @param contentType
	 *            String representing the type of data held by the index.
	 */
	public void setContentType(String contentType) {
		// Clear then add keeps exactly one value, so get(0) always returns the latest.
		getResourcePropertySet().get(RP_CONTENT_TYPE).clear();
		getResourcePropertySet().get(RP_CONTENT_TYPE).add(contentType);
	}

	/**
	 * Returns the description of each key type this index has.
	 * 
	 * @return An array of KeyDescription objects representing the index's key
	 *         types.
	 */
	public org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType[] getKeyDescription() {
		int size = getResourcePropertySet().get(RP_KEY_DESCRIPTION).size();
		org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType[] keyDescription = new org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType[size];
		for (int i = 0; i < size; i++) {
			keyDescription[i] = (org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType) getResourcePropertySet().get(RP_KEY_DESCRIPTION).get(i);
		}
		return keyDescription;
	}

	/**
	 * Returns the number of occurrences of documents for each key type.
	 * 
	 * @return An array of KeyCount objects, indicating how many times each key
	 *         type was encountered.
	 */
	public KeyCountType[] getKeyCount() {
		int size = getResourcePropertySet().get(RP_KEY_COUNT).size();
		KeyCountType[] keyCount = new KeyCountType[size];
		for (int i = 0; i < size; i++) {
			keyCount[i] = (KeyCountType) getResourcePropertySet().get(RP_KEY_COUNT).get(i);
		}
		return keyCount;
	}

	/**
	 * Called by the delta list consumer to update this index with a new
	 * deltafile.
	 * 
	 * @param deltaIndex
	 *            File object pointing to the deltafile to use as an update.
	 * @param cmsID
	 *            Not used.
	 * @param documentCount
	 *            Not used.
	 * @throws IndexException
	 *             Thrown if the merge operation fails.
	 */
	public void mergeAddition(File deltaIndex, String cmsID, int documentCount) throws IndexException {
		// deltaIndex must not be null; length() is called before any guard.
		logger.debug("Adding deltafile of size:" + deltaIndex.length());
		// The delta consumer is created while the resource is still initialising, so merges wait
		// here until db and the properties are ready.
		waitUntilInitialized();
		try {
			logger.debug(" >>> mergeAddition" + deltaIndex);
			db.mergeAddition(deltaIndex);
			setDocumentCount(db.getNumDocs());

			KeyCountType[] keyCount = getKeyCount();
			// Counts are assigned by position. newCount must not be longer than the key count
			// array, or the loop throws.
			int[] newCount = db.getNumKeys();
			for (int i = 0; i < newCount.length; i++) {
				keyCount[i].setCount(newCount[i]);
			}
			setKeyCount(keyCount);
			setModified(Calendar.getInstance());

			// Refreshes collection IDs and field lists after every merge, which may block on IS
			// retries.
			updateColIDsAndFields();

			logger.debug(" <<< mergeAddition");
		} catch (Exception e) {
			logger.error(" *** mergeAddition error" + e.getMessage());
			throw new IndexException(" mergeAddition error", e);
		}
	}

	/**
	 * Called by the delta list consumer with a deletion file. The file is
	 * merged into the index in the same way as an addition.
	 * 
	 * @param deletionFile
	 *            File to merge into the index.
	 * @param fileID
	 *            Unused.
	 * @param documentCount
	 *            Unused.
	 * @throws IndexException
	 *             Thrown if the merge operation fails.
	 */
	public void mergeDeletion(File deletionFile, String fileID, int documentCount) throws IndexException {
		try {
			logger.debug(" >>> mergeDeletion");

			// A deletion file goes through the same db merge as an addition, so any failure
			// reaches the caller wrapped twice.
			mergeAddition(deletionFile, fileID, documentCount);
			logger.debug(" <<< mergeDeletion");
		} catch (Exception e) {
			logger.error(" *** mergeDeletion error");
			throw new IndexException(" mergeDeletion error", e);
		}
	}

	/**
	 * Called by the service to close the index database and call
	 * initDatabase() again so that an empty index can be rebuild.
	 * 
	 * @throws IndexException
	 *             Thrown if the clear operation fails.
	 */
	public void clearIndex() throws IndexException {
		try {
			// If closing fails, no new database is created and db still refers to the old
			// instance.
			db.close();
			File[] files = new File(getIndexDataDirectory(), getIndexID() + "_" + ((GCUBEWSResourceKey) getID()).getValue()).listFiles();
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		} catch (Exception e) {
			logger.error("Failed to empty the current index.");
			throw new IndexException("Failed to empty the current index.", e);
		}
		try {
			initDatabase();
		} catch (Exception e) {
			logger.error("Failed to initialize the index database.", e);
			throw new IndexException("Failed to initialize the index database.", e);
		}
		// Only the document count is reset here; the KeyCount property keeps its previous values.
		setDocumentCount(0);
	}

	/**
	 * Maps stub result types to the common ones: dataOnly to DATA, keysOnly to KEYS, keysData to
	 * BOTH. Any other value, including null, throws.
	 */
	private ResultType convertResultTypes(org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType resType) throws IndexException {
		ResultType resT = null;
		if (resType == org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType.dataOnly) {
			resT = ResultType.DATA;
		} else if (resType == org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType.keysOnly) {
			resT = ResultType.KEYS;
		} else if (resType == org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType.keysData) {
			resT = ResultType.BOTH;
		} else {
			throw new IndexException("Invalid ResultType parameter. ResultType enumeration contains: dataOnly-keysOnly-keysDat");
		}
		return resT;
	}

	/**
	 * Performs an EQ query on the database.
	 * 
	 * @param keyName
	 *            Name of the key to look at.
	 * @param key
	 *            Value for the EQ query.
	 * @param resType
	 *            Type of the return object(s): KEYS, DATA or BOTH.
	 * @return The result of the query formatted as a String.
	 * @throws IndexException
	 *             Thrown if one of the arguments is invalid.
	 */
	public String getEQ(String keyName, String key, org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType resType) throws IndexException {
		return db.getEQ(keyName, key, convertResultTypes(resType));
	}

	/**
	 * Performs a GE query on the database.
	 * 
	 * @param keyName
	 *            Name of the key to look at.
	 * @param key
	 *            Value for the GE query.
	 * @param resType
	 *            Type of the return object(s): KEYS, DATA or BOTH.
	 * @return The result of the query formatted as a String.
	 * @throws IndexException
	 *             Thrown if one of the arguments is invalid.
	 */
	public String getGE(String keyName, String key, org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType resType) throws IndexException {
		return db.getGE(keyName, key, convertResultTypes(resType));
	}

	/**
	 * Performs a GT query on the database.
	 * 
	 * @param keyName
	 *            Name of the key to look at.
	 * @param key
	 *            Value for the GT query.
	 * @param resType
	 *            Type of the return object(s): KEYS, DATA or BOTH.
	 * @return The result of the query formatted as a String.
	 * @throws IndexException
	 *             Thrown if one of the arguments is invalid.
	 */
	public String getGT(String keyName, String key, org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType resType) throws IndexException {
		return db.getGT(keyName, key, convertResultTypes(resType));
	}

	/**
	 * Performs a LE query on the database.
	 * 
	 * @param keyName
	 *            Name of the key to look at.
	 * @param key
	 *            Value for the LE query.
	 * @param resType
	 *            Type of the return object(s): KEYS, DATA or BOTH.
	 * @return The result of the query formatted as a String.
	 * @throws IndexException
	 *             Thrown if one of the arguments is invalid.
	 */
	public String getLE(String keyName, String key, org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType resType) throws IndexException {
		return db.getLE(keyName, key, convertResultTypes(resType));
	}

	/**
	 * Performs a LT query on the database.
	 * 
	 * @param keyName
	 *            Name of the key to look at.
	 * @param key
	 *            Value for the LT query.
	 * @param resType
	 *            Type of the return object(s): KEYS, DATA or BOTH.
	 * @return The result of the query formatted as a String.
	 * @throws IndexException
	 *             Thrown if one of the arguments is invalid.
	 */
	public String getLT(String keyName, String key, org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType resType) throws IndexException {
		return db.getLT(keyName, key, convertResultTypes(resType));
	}

	/**
	 * Performs a GE and LE query on the database.
	 * 
	 * @param keyName
	 *            Name of the key to look at.
	 * @param keyG
	 *            Value for the GE query.
	 * @param keyL
	 *            Value for the LE query.
	 * @param resType
	 *            Type of the return object(s): KEYS, DATA or BOTH.
	 * @return The result of the query formatted as a String.
	 * @throws IndexException
	 *             Thrown if one of the arguments is invalid.
	 */
	public String getGEandLE(String keyName, String keyG, String keyL, org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType resType) throws IndexException {
		return db.getGEandLE(keyName, keyG, keyL, convertResultTypes(resType));
	}

	/**
	 * Performs a GT and LE query on the database.
	 * 
	 * @param keyName
	 *            Name of the key to look at.
	 * @param keyG
	 *            Value for the GT query.
	 * @param keyL
	 *            Value for the LE query.
	 * @param resType
	 *            Type of the return object(s): KEYS, DATA or BOTH.
	 * @return The result of the query formatted as a String.
	 * @throws IndexException
	 *             Thrown if one of the arguments is invalid.
	 */
	public String getGTandLE(String keyName, String keyG, String keyL, org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType resType) throws IndexException {
		return db.getGTandLE(keyName, keyG, keyL, convertResultTypes(resType));
	}

	/**
	 * Performs a GE and LT query on the database.
	 * 
	 * @param keyName
	 *            Name of the key to look at.
	 * @param keyG
	 *            Value for the GE query.
	 * @param keyL
	 *            Value for the LT query.
	 * @param resType
	 *            Type of the return object(s): KEYS, DATA or BOTH.
	 * @return The result of the query formatted as a String.
	 * @throws IndexException
	 *             Thrown if one of the arguments is invalid.
	 */
	public String getGEandLT(String keyName, String keyG, String keyL, org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType resType) throws IndexException {
		return db.getGEandLT(keyName, keyG, keyL, convertResultTypes(resType));
	}

	/**
	 * Performs a GT and LT query on the database.
	 * 
	 * @param keyName
	 *            Name of the key to look at.
	 * @param keyG
	 *            Value for the GT query.
	 * @param keyL
	 *            Value for the LT query.
	 * @param resType
	 *            Type of the return object(s): KEYS, DATA or BOTH.
	 * @return The result of the query formatted as a String.
	 * @throws IndexException
	 *             Thrown if one of the arguments is invalid.
	 */
	public String getGTandLT(String keyName, String keyG, String keyL, org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType resType) throws IndexException {
		return db.getGTandLT(keyName, keyG, keyL, convertResultTypes(resType));
	}

	/**
	 * Returns all entries, sorted by key, from the database.
	 * 
	 * @param keyName
	 *            Name of the key to return.
	 * @param bAscending
	 *            True returns results in ascending order, false in descending
	 *            order.
	 * @param resType
	 *            Type of the return object(s): KEYS, DATA or BOTH.
	 * @return The result of the query formatted as a String.
	 * @throws IndexException
	 *             Thrown if one of the arguments is invalid.
	 */
	public String getAll(String keyName, boolean bAscending, org.cytato.indexmanagement.forwardindexlookup.stubs.ResultType resType) throws IndexException {
		// The ascending flag only chooses between two database calls; both share the same result
		// type conversion.
		if (bAscending) {
			return db.getAllInc(keyName, convertResultTypes(resType));
		} else {
			return db.getAllDec(keyName, convertResultTypes(resType));
		}
	}

	/**
	 * The field lists are filled by updateColIDsAndFields. They stay empty if it has not yet
	 * succeeded.
	 */
	public URI query(String query) throws IndexException, GRS2WriterException {
		return db.processQuery(query, presentableFields, searchableFields, new RRadaptor(ServiceContext.getContext().getScope().toString()));
	}

	/**
	 * Utility method for setting the resource property KeyDescription.
	 * 
	 * @param keyDescription
	 *            Array of KeyDescription objects, describing each key type.
	 */
	public void setKeyDescription(org.cytato.indexmanagement.forwardindexlookup.stubs.KeyDescriptionType[] keyDescription) {
		// Replaces the whole property contents; a null array throws before anything is cleared.
		int size = keyDescription.length;
		getResourcePropertySet().get(RP_KEY_DESCRIPTION).clear();
		for (int i = 0; i < size; i++) {
			getResourcePropertySet().get(RP_KEY_DESCRIPTION).add(keyDescription[i]);
		}
	}

	/**
	 * Utility method for setting the resource property KeyCount.
	 * 
	 * @param keyCount
	 *            Array of KeyCount objects, representing how many times each
	 *            key was seen.
	 */
	public void setKeyCount(KeyCountType[] keyCount) {
		int size = keyCount.length;
		getResourcePropertySet().get(RP_KEY_COUNT).clear();
		for (int i = 0; i < size; i++) {
			getResourcePropertySet().get(RP_KEY_COUNT).add(keyCount[i]);
		}
	}

	/**
	 * Lookup notifications are deliberately ignored by this resource.
	 */
	public void onLookupNotificationReceived(Element message) {
	}

	/**
	 * Returns the first entry whose name matches. An unknown or null name throws IndexException.
	 */
	public int getCount(String keyName) throws IndexException {
		KeyCountType[] countArray = getKeyCount();
		for (int i = 0; i < countArray.length; i++) {
			if (countArray[i].getKeyName().equals(keyName)) {
				return countArray[i].getCount();
			}
		}
		throw new IndexException("There is no keyName: " + keyName);
	}

	/**
	 * Asks the IS for management resources with this index ID, then asks the first one found for
	 * fields and collection IDs. Every failure path logs and returns, leaving the field lists
	 * unchanged.
	 */
	private void updateColIDsAndFields() {
		List<EndpointReferenceType> mgmtEprs = null;
		int attempts = 0;
		// first, get the epr list of Management instances.
		while ((mgmtEprs == null || mgmtEprs.size() == 0) && attempts < MAX_ATTEMPTS) {
			try {
				List<String[]> props = new LinkedList<String[]>();
				props.add(new String[] { RP_INDEX_ID, getIndexID() });
				mgmtEprs = ForwardIndexLookupFactoryService.getWSResourceEPRsFromPropValuesAndNamespace(props, ForwardIndexLookupFactoryService.MANAGEMENT_NAMESPACE, ServiceContext.getContext().getScope());
			} catch (Exception e) {
				logger.error("Failed to query the IS for index management resources with IndexID = " + getIndexID(), e);
			}
			if (mgmtEprs != null && mgmtEprs.size() > 0) {
				break;
			} else {
				attempts++;
				try {
					Thread.sleep(WAIT_PERIOD);
				} catch (Exception e) {
					logger.warn("exception while sleeping: ", e);
					// An interrupted sleep ends the whole update.
					return;
				}
			}
		}
		// no manager found
		if (mgmtEprs == null || mgmtEprs.size() == 0) {
			logger.error("Failed to find a Manager for IndexID = " + getIndexID());
			return;
		}

		// we got the manager list; get the portType
		ForwardIndexManagementServiceAddressingLocator IndexManagementInstanceLocator = new ForwardIndexManagementServiceAddressingLocator();
		ForwardIndexManagementPortType IndexManagementInstance = null;
		try {
			// Only the first returned manager is used, even if several match.
			IndexManagementInstance = IndexManagementInstanceLocator.getForwardIndexManagementPortTypePort(mgmtEprs.get(0));
			IndexManagementInstance = CYTATORemotePortTypeContext.getProxy(IndexManagementInstance, ServiceContext.getContext().getScope(), new CYTATOSecurityManager[] { ServiceContext.getContext() });
		} catch (Exception e) {
			logger.error("Unable to get the portType for the Manager.", e);
			return;
		}
		// and finally get the collectionIDs and fields
		attempts = 0;
		// This loop has no sleep between attempts, so all retries run back to back.
		while (attempts < MAX_ATTEMPTS) {
			try {
				GetIndexInformationResponse response = IndexManagementInstance.getIndexInformation(new GetIndexInformation());
				String[] fields = response.getFields().getArray();
				if (fields == null) {
					logger.warn("fields retrieved from IndexManagement is null");
				} else {
					logger.debug("fields retrieved from IndexManagement: " + Arrays.toString(fields));
				}
				// A null array is still passed to setFields; the warning above is the only check.
				setFields(fields);
				String[] colIDs = response.getCollectionID().getArray();
				if (colIDs == null) {
					logger.warn("colIDs retrieved from IndexManagement is null");
				} else {
					logger.debug("colIDs retrieved from IndexManagement: " + Arrays.toString(colIDs));
				}
				setCollectionID(colIDs);
			} catch (Exception e) {
				logger.error("could not get field info after the " + attempts + "st/nd/rd/th attempt from manager: ", e);
				attempts++;
				if (attempts == MAX_ATTEMPTS) {
					logger.error("could not get field info from manager. Aborting..");
					return;
				}
				continue;
			}
			// Reached only after both setters succeed.
			break;
		}
		// Fills the presentable and searchable lists that query passes to the database.
		filterFieldInfo(presentableFields, searchableFields);

	}

}
