package org.cytato.indexmanagement.storagehandling;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;

import org.apache.axis.components.uuid.UUIDGen;
import org.apache.axis.components.uuid.UUIDGenFactory;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATOServiceContext;
import org.cytato.common.core.informationsystem.notifier.ISNotifier;
import org.cytato.common.core.scope.CYTATOScope;
import org.cytato.common.core.security.SecurityCredentials;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.common.scope.api.ScopeProvider;
import org.cytato.contentmanagement.blobstorage.service.IClient;
import org.cytato.contentmanager.storageclient.wrapper.AccessType;
import org.cytato.contentmanager.storageclient.wrapper.StorageClient;
import org.cytato.indexmanagement.common.IndexLookupWSResource;
import org.cytato.indexmanagement.common.IndexNotificationConsumer;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaActionType;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaFileInfoType;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaListManagerCreatedNotificationMessageType;
import org.cytato.indexmanagement.storagehandling.stubs.UpdateNotificationMessageType;
import org.globus.wsrf.ResourceKey;
import org.globus.wsrf.core.notification.SubscriptionManager;
import org.globus.wsrf.encoding.ObjectDeserializer;
import org.globus.wsrf.encoding.ObjectSerializer;
import org.oasis.wsn.PauseSubscription;
import org.oasis.wsn.ResumeSubscription;
import org.oasis.wsrf.lifetime.Destroy;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Keeps a local index lookup in step with a remote delta list manager by downloading and merging
 * each addition or deletion delta file, in the manager's order unless strict order is turned off.
 */
public class DeltaFileConsumer {
	
	private static CYTATOLog logger = new CYTATOLog(DeltaFileConsumer.class);
	
	private IndexReplicator replicator;
	private String deltaCollectionID = null; 
	
	// Position of the first delta in the given index lookup's list
	private int deltaListStartIdx;
	
	// Wrapper around the delta list manager this consumer is connected to
	private DeltaListManagementWrapper indexManager; 

	// Notification consumers for notifications coming from a remote manager	
	private IndexNotificationConsumer additionNotificationConsumer, deletionNotificationConsumer, removalNotificationConsumer, managerCreationNotificationConsumer; 
	private SubscriptionManager additionSubscription, deletionSubscription, removalSubscription, managerCreationSubscription;
	
	// Flags for setting the DFC's behavior during runtime
	private boolean doesHandleAdditions = true, doesHandleDeletions = true, enforceStrictOrder = true;

	// The index lookup resource that the consumer serves and the downloading queue
	private IndexLookupWSResource resource;
	/**
	 * New deltas go in at the head with addFirst and the worker takes them from the tail with
	 * removeLast, so the queue is handled first in, first out.
	 */
	private LinkedList<DeltaData> downloadQueue;
	
	// The thread for fetching & handling the delta files
	private IndexReplicatorThread replicatorThread;
	
	// A list of all the delta files that were successfully merged with the local index
	private List<DeltaFileInfoType> deltaFileList; 
	private int nextIdx;
	
    private static final UUIDGen uuidGen = UUIDGenFactory.getUUIDGen();
    
    public DeltaFileConsumer() {
    	
    }
    
    /**
     * Looks up the delta list manager for the resource's index, subscribes for updates,
     * synchronizes with the manager and starts the worker thread.
     */
    public DeltaFileConsumer(IndexLookupWSResource resource, IndexReplicator replicator, int startIdx) throws Exception {
    	this(resource, replicator, new RemoteDeltaListManager(resource.getIndexID(),
    			resource.getServiceContext(), resource.getManagementResourceNamespace()), startIdx, true);
    }
    
    private DeltaFileConsumer(IndexLookupWSResource resource, IndexReplicator replicator,
    		DeltaListManagementWrapper indexManager, int startIdx, boolean subscribeForUpdates) throws Exception {    	    	
    	
    	// Created before initialize and synchronizeWithIndexManager, which both read it. An empty
    	// list makes synchronization queue every delta the manager has.
    	deltaFileList = new LinkedList<DeltaFileInfoType>();
    	
    	initialize(resource, replicator, indexManager, startIdx, subscribeForUpdates);
    	
    	// Synchronizes before the worker starts, so the deltas it queues are already there when
    	// the thread first checks the queue.
    	synchronizeWithIndexManager();
    	
    	replicatorThread.start();
    }

	/**
	 * @param resource
	 * @param replicator
	 * @param indexManager
	 * @param startIdx
	 * @param subscribeForUpdates
	 * @throws Exception
	 */
	private void initialize(IndexLookupWSResource resource, IndexReplicator replicator,	DeltaListManagementWrapper indexManager, int startIdx, boolean subscribeForUpdates) 
	throws Exception {
		
		CYTATOServiceContext ctx = resource.getServiceContext();
		
		this.replicator = replicator;
		this.indexManager = indexManager;
		downloadQueue = new LinkedList<DeltaData>();
		this.resource = resource;
		deltaListStartIdx = startIdx;			
		additionNotificationConsumer = new AdditionConsumerNotification(ctx.getScope());
		deletionNotificationConsumer = new DeletionConsumerNotification(ctx.getScope());
		removalNotificationConsumer = new RemovalConsumerNotification(ctx.getScope());
		managerCreationNotificationConsumer = new ManagerCreationConsumerNotification(ctx.getScope());
		
		deltaCollectionID = indexManager.getDeltaCollectionID();
		
		// Manager creation and index removal subscriptions are always made. Addition and deletion
		// subscriptions are made only when asked for.
		if (subscribeForUpdates)
			subscribeForDeltaListChanges();
		subscribeForManagerCreation();
		subscribeForIndexRemoval();
		
		//Initialize the replication thread
		replicatorThread = new IndexReplicatorThread();
		
		//Equip replicator thread with the same credendials & scope as those of the consumer's service
		ctx.setScope(replicatorThread, ctx.getScope());
		ctx.useCredentials(replicatorThread, new SecurityCredentials[]{ctx.getCredentials()});
	}

	/**
	 * The write order here (EPR flag, optional EPR, three behaviour flags, list size, list
	 * entries) must match the read order in loadState exactly, or loading reads the wrong values.
	 * Failures are logged and thrown, so a caller can tell a partial write from a full one.
	 */
	public void storeState(ObjectOutputStream oos) throws Exception {
		try {
			if (indexManager.isEmpty())
				oos.writeBoolean(false);
			else {
				oos.writeBoolean(true);
				// The EPR is written as an XML string, not as an object, and is deserialized back
				// from that string in loadState.
				oos.writeObject(ObjectSerializer.toString(indexManager.getIndexManagerEPR(), new QName(resource.getNamespace(), "indexManagerEPR")));
			}
			oos.writeBoolean(doesHandleAdditions);
			oos.writeBoolean(doesHandleDeletions);
			oos.writeBoolean(enforceStrictOrder);
			oos.writeInt(deltaFileList.size());
			for (int i =0;i<deltaFileList.size();i++)
				oos.writeObject(deltaFileList.get(i));
		} catch (Exception e) {
			logger.error("Failed to store DeltaFileConsumer state.", e);
			throw e;
		}		
	}
	
	/**
	 * Reads back what storeState wrote and then starts a new worker. It does not call
	 * synchronizeWithIndexManager, so catching up on missed deltas depends on later notifications
	 * or on a manager creation notification.
	 */
	public void loadState(ObjectInputStream ois, boolean firstLoad, IndexLookupWSResource resource, IndexReplicator replicator, int startIdx) throws Exception {
		logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Starting DeltaFileConsumer state loading");
		RemoteDeltaListManager remoteDeltaManager = null;

		boolean bCreateWithEPR = false; 
		String sIndexManagerEPR = null;
		
		boolean bReadIndexManagerEPR = ois.readBoolean();

		// The EPR string is always read when its flag is set, even if it is not used, to keep the
		// stream aligned for the reads that follow.
		if (bReadIndexManagerEPR) {
			sIndexManagerEPR = (String) ois.readObject();
			// On first load the stored EPR is ignored and a manager is looked up again. On later
			// loads the stored EPR is used.
			if (!firstLoad) 
				bCreateWithEPR = true;
		}
		
		if (bCreateWithEPR) {
			logger.info("A manager EPR was stored in the DeltaFileConsumer's state. Going to use it: " + sIndexManagerEPR);
			EndpointReferenceType indexManagerEPR = (EndpointReferenceType) ObjectDeserializer.deserialize(
					new InputSource(new StringReader(sIndexManagerEPR)), EndpointReferenceType.class);
			remoteDeltaManager = new RemoteDeltaListManager(resource.getIndexID(), indexManagerEPR, resource.getServiceContext());
		}  else {
			logger.info("Not using a stored manager EPR, will search for one.");
			remoteDeltaManager = new RemoteDeltaListManager(resource.getIndexID(), resource.getServiceContext(), resource.getManagementResourceNamespace());
		}
		
		doesHandleAdditions = ois.readBoolean();
		doesHandleDeletions = ois.readBoolean();
		enforceStrictOrder  = ois.readBoolean();
		deltaFileList = new LinkedList<DeltaFileInfoType>();
		int size = ois.readInt();
		for (int i =0; i< size;i++)
			deltaFileList.add((DeltaFileInfoType) ois.readObject());
		
		initialize(resource, replicator, remoteDeltaManager, startIdx, true);
		replicatorThread.start();
		logger.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< DeltaFileConsumer state loading done.");
	}
	
	/**
	 * Worker that takes deltas from the queue and merges them into the local index until it is
	 * interrupted.
	 */
	class IndexReplicatorThread extends Thread {

		public IndexReplicatorThread() {
			
		}
		
		/**
		 * If no manager is set yet, waits on indexManager until handleManagerCreationNotification
		 * sets one and calls notifyAll.
		 */
		public void run() {			
			
			//[if the current index manager is empty], wait until it is set 
			synchronized (indexManager) {
				if (indexManager.isEmpty())
					try {
						yield();
						// Checks for interruption before waiting so that close, called before the
						// wait starts, still stops the thread.
						if (currentThread().isInterrupted()) {
							logger.debug("Consumer thread cancelled before wait.");
			    			return;
			    		}
						logger.info("Consumer is not currently connected to a manager. Going to wait until manager creation...");
						indexManager.wait();
					} catch (InterruptedException e) {
						logger.debug("Consumer thread cancelled while waiting.");
						return;
					}
			}
			
			DeltaData delta;
			DeltaFileInfoType deltaInfo;
			// The next expected delta index is taken from the number of deltas already merged. For
			// example, 4 merged deltas means delta #4 is expected next.
			nextIdx = deltaFileList.size();
			boolean bDownloadedNewData = false;
			
			while(true) {
				try {
					synchronized (downloadQueue) {
						// The thread holds the downloadQueue lock for the whole merge, including
						// downloads. This blocks notification handlers until the merge ends, and
						// it is also what allows getDeltaInfoFromQueue to change the queue safely.
						if (downloadQueue.size() == 0) {
							
							//If we have downloaded new Incremental indexes store the state
							if (bDownloadedNewData)
								resource.store();
							
							//Wait until at least one DeltaInfo will be present
							try {
								yield();
								if (currentThread().isInterrupted()) {
									logger.debug("Consumer thread cancelled before wait.");
					    			return;
					    		}
								logger.info("DeltaFileConsumer waiting... ");
								downloadQueue.wait();
							} catch (InterruptedException e) {
								logger.debug("Consumer thread cancelled while waiting.");
								return;
							}
						}
						 
						// Only one wait happens, so this relies on a notifier having added an
						// entry. If the queue is still empty here, removeLast throws, the error is
						// logged and the loop repeats.
						delta = downloadQueue.removeLast();
						bDownloadedNewData = false;
						
						logger.info("DeltaFileConsumer fetching DeltaInfo... Received " + delta.idx + ", expected " + (enforceStrictOrder ? nextIdx : "any"));
						
						//Merge delta files
						if (enforceStrictOrder) {
							// Fills any gap before the received index. For example, with nextIdx 3
							// and delta.idx 5, deltas 3 and 4 are taken from the queue or, if not
							// queued, from the manager, and then 5 is merged. A delta with an
							// index below nextIdx merges nothing and is dropped.
							while (nextIdx <= delta.idx) {
								yield();
								if (currentThread().isInterrupted()) {
									logger.debug("Consumer thread cancelled in merge loop.");
					    			return;
					    		}
								if (delta.idx == nextIdx)
									deltaInfo = delta.info;
								else {
									// Removing the gap delta from the queue here stops it from
									// being merged a second time when its turn comes.
									if ((deltaInfo = getDeltaInfoFromQueue(nextIdx))==null)
										deltaInfo = indexManager.getDeltaFileInfo(nextIdx);
								}
								logger.info("Merging deltafile: " + nextIdx);						
								mergeDeltaFile(deltaInfo);
								
								bDownloadedNewData = true;
								// nextIdx advances even when mergeDeltaFile skips a delta because
								// its action type is not handled.
								nextIdx++;		  
							}
						} else {
							deltaInfo = delta.info;
							logger.info("Merging deltafile: " + delta.idx);			
							mergeDeltaFile(deltaInfo);
							bDownloadedNewData = true;
						}
					}
					
					
				} catch (Exception e) {
					logger.error(" Error downloading or merging delta file.", e);
				}
			}
			
		}
	}
	
	/**
	 * Decides what is the first update missed by this Consumer.
	 * 
	 * @param producerDeltaFileList
	 * @return SpecialFunction: -1 - no merging need to be done
	 * 							 0 - the whole index will be rebuilt
	 * 							>0 - extra delta files will be merged with the local index 
	 */
	private int findFirstMissedUpdate(DeltaFileInfoType[] producerDeltaFileList) {
		// Examples with a local list of 3: a producer list of 5 whose first 3 match returns 3; an
		// identical list of 3 returns -1; a list of 2, or any mismatch in the first 3, returns 0.
		int firstDeltaToMerge = -1;
		
		//Determine the shortest common list legnth and loop over this portion of the two lists
		int minCommonListLen = Math.min(producerDeltaFileList.length, deltaFileList.size()); 
		
		//If the remote producer list is smaller than the local list, then something is wrong and the whole index will be rebuilt
		if (minCommonListLen == producerDeltaFileList.length && deltaFileList.size()!= producerDeltaFileList.length) {
			logger.info("Remote producer delta file list is smaller than the local list. The whole index will be rebuilt.");
			return 0;
		}
		
		//Compare elements of the two lists
		for (int i=0;i<minCommonListLen;i++)
			if (!(deltaFileList.get(i).equals(producerDeltaFileList[i]))) {
				//The producer list differs either in membership or in order, so the whole index will be rebuilt
				logger.info("Differences found between the remote producer delta file list and the local list, " +
						"and the size of the producer list is less than or equal to the size of the local list. The whole index will be rebuilt.");
				return 0;
			}
		
		//Producer's list is of greater size than the local list and these extra elemnts will be merged with the local index
		if (producerDeltaFileList.length > deltaFileList.size()) {
			logger.info("Remote producer delta file list is larger than the local list, and the two lists are identical up to the length of the local list. The extra delta files found in the producer list will be merged" +
			"with the local index.");
			// The local size is both the count of matching deltas and the index of the first delta
			// to fetch.
			return deltaFileList.size();
		}
		
		//at this point, the two lists should have no differences at all
		logger.info("The remote producer's list and the local consumer's list are identical, no merging need to be done.");
		
		return firstDeltaToMerge;
	}
	
	/**
	 * Synchronizes this Consumer with the delta list manager issuing the updates for the same index. The first missed update is computed
	 * and all deltas from it onwards are queued for download. If the local list does not match the manager's list, the local index is cleared and rebuilt.
	 * @throws Exception 
	 */
	private synchronized void synchronizeWithIndexManager() throws Exception {	

		logger.info("Starting DeltaFileConsumer synchronization with DeltaListManager's file list...");
		if (!indexManager.isEmpty()) {  
			DeltaFileInfoType[] producerDeltaFileList = indexManager.getDeltaFileList(); 
			logger.info("Remote producer's delta file list contains " +  producerDeltaFileList.length + " deltas.");
			logger.info("Local consumer's delta file list contains " +  deltaFileList.size() + " deltas.");
			
			//Lock the queue during initialization
			synchronized (downloadQueue) {
				//If this WS-Resource does not have any local deltas, then the whole index should be downloaded
				int firstDeltaToMerge = 0;
				
				//Is the local deltaList empty? If not, find the first missed update
				if (deltaFileList.size() > 0) {
					logger.info("-----------------------------> 1");
					firstDeltaToMerge = findFirstMissedUpdate(producerDeltaFileList);
					logger.info("-----------------------------> 2");
					//Clear and re-download the whole index
					if (firstDeltaToMerge==0) {
						replicator.clearIndex();
						deltaFileList.clear();
						nextIdx = 0;
					}
					logger.info("-----------------------------> 3");
				}
				
				logger.info("-----------------------------> 4");
				
				if (firstDeltaToMerge != -1) {
					// For example, a producer list of 5 with firstDeltaToMerge 3 queues deltas 3
					// and 4.
					int listSize = producerDeltaFileList.length - firstDeltaToMerge;
					
					//Check if there are any DeltaInfos to download into the downloading queue
					if (listSize > 0) {
						
						logger.info("-----------------------------> 5");
						
				    	for (int i = firstDeltaToMerge; i < producerDeltaFileList.length; i++) {
				    		addDeltaToDownloadQueue(i, producerDeltaFileList[i]);
				    	}
				    	
				        //Notify the fetching thread
				        downloadQueue.notifyAll();
				        
						logger.info("-----------------------------> 6");
						logger.info("-----------------------------> 7");
					}
				}		    
				logger.info("DeltaFileConsumer synchronization with DeltaListManager's file list done!");
		    }
		} else
			logger.warn("Remote DeltaListManager is empty, synchronization aborted.");
	}
	
	/**
	 * The flag changes only when an addition subscription exists. Otherwise the call does nothing
	 * and the stored flag keeps its value.
	 */
	public void setDoesHandleAdditions(boolean doesHandleAdditions) throws Exception {
		if (additionSubscription != null) {
			this.doesHandleAdditions = doesHandleAdditions;	
			if (!doesHandleAdditions)
				additionSubscription.pauseSubscription(new PauseSubscription());
			else
				additionSubscription.resumeSubscription(new ResumeSubscription());
		}
	}
	
	/**
	 * The flag changes only when a deletion subscription exists. Otherwise the call does nothing.
	 */
	public void setDoesHandleDeletions(boolean doesHandleDeletions) throws Exception {
		if (deletionSubscription != null) {
			this.doesHandleDeletions = doesHandleDeletions;
			if (!doesHandleDeletions)
				deletionSubscription.pauseSubscription(new PauseSubscription());
			else
				deletionSubscription.resumeSubscription(new ResumeSubscription());
		}
	}

	public void setEnforceStrictOrder(boolean enforceStrictOrder) throws Exception {
		this.enforceStrictOrder = enforceStrictOrder;
	}
	
	/**
	 * Callers must hold the downloadQueue lock, because this removes the matching entry from the
	 * queue. Returns null when no queued entry has that index.
	 */
	private DeltaFileInfoType getDeltaInfoFromQueue(int idx) {
		for (int i=0;i<downloadQueue.size();i++)
			if (downloadQueue.get(i).idx == idx)
				return downloadQueue.remove(i).info;
		return null;
	}

	/**
	 * Downloads the producer's delta index from CMS
	 * @param indexID The ID of the remote delta file
	 * @return the downloaded local file
	 * @throws Exception
	 */
	private File cmsDownload(String indexID) throws Exception {
		// A fresh UUID name stops concurrent or repeated downloads from overwriting each other's
		// zip.
		File downloadedFile = new File(resource.getIndexDataDirectory() + uuidGen.nextUUID() + ".zip");

		try {

			// The collection ID may have been missing when the consumer was built, so it is
			// fetched again once before giving up.
			if (deltaCollectionID == null){
				logger.error("No Delta collection ID is retrieved.. Trying again");
				deltaCollectionID = indexManager.getDeltaCollectionID();
			}
			if (deltaCollectionID == null){
				logger.error("There is no delta collection ID during delta file download from CMS ");
				throw new Exception("No delta collection ID during delta file download from CMS ");
			}
			// The storage client reads its scope from ScopeProvider, so the scope must be set on
			// this thread before the client is built.
			ScopeProvider.instance.set(resource.getServiceContext().getScope().toString());
			IClient client = new StorageClient("Index", "StorageHandler", "delta", AccessType.SHARED).getClient();
			downloadedFile.getParentFile().mkdirs();

			String remoteFile = indexID;
			String localFile = downloadedFile.getAbsolutePath();

			logger.info("GET local : " + localFile + " , remote : " + remoteFile);
			client.get().LFile(localFile).RFileById(remoteFile);

			logger.info("Downloaded file of size: " + downloadedFile.length());
			return downloadedFile;
		} catch (Exception e) {
			throw new Exception("Failed to download delta file from CMS.",e);
		}
	}

	/**
	 * Extracts the zip under targetDir, replacing the first path element of each entry with a
	 * fresh UUID. For example, entry "idx/seg_1" becomes "<uuid>/seg_1", and a root entry "seg_2"
	 * of a zip of several entries becomes "<uuid>/seg_2". Returns that UUID directory, or the
	 * extracted file when the zip holds one file at its root.
	 */
	private File unzipIndex(File index, String targetDir) throws Exception {
				
		ZipFile zip = new ZipFile(index, ZipFile.OPEN_READ);
		Enumeration<? extends ZipEntry> zipEntries = zip.entries();
		File extractedFile = null;
		File returnFile = null;
		ZipEntry entry = null;
		String fullEntryName = null;
		int start;
		String entryName = null;

		String uid = uuidGen.nextUUID();
		File baseDir = new File(targetDir + uid).getCanonicalFile();

		try {
			while(zipEntries.hasMoreElements()) {
				entry = zipEntries.nextElement();
				logger.debug("Unzipping entry: " + entry.getName());
				entryName = uid;
				//Make sure we are not re-creating the directory hierarchy of the temporary directory in the target dir
				if ((start = entry.getName().indexOf('/'))!=-1)
					entryName += entry.getName().substring(start);
				else if (zip.size() > 1)
					entryName += "/" + entry.getName();
				fullEntryName = targetDir + entryName;
				extractedFile = new File(fullEntryName);
				// Rejects entries that resolve outside the UUID directory, such as ones containing
				// "..". It compares the canonical paths.
				if (!isWithinDirectory(baseDir, extractedFile)) {
					throw new Exception("Zip entry lies outside of the target directory: " + entry.getName());
				}
				File parent = extractedFile.getParentFile();
				// Every missing level is created, so nested entries need no directory entries of
				// their own.
				if (!parent.exists()) 
					parent.mkdirs();

				if(!entry.isDirectory()) {
					BufferedInputStream entryIn = new BufferedInputStream(zip.getInputStream(entry), 2048);
					BufferedOutputStream entryOut = new BufferedOutputStream(new FileOutputStream(extractedFile), 2048);
					try {
						byte buffer[] = new byte[2048];
						int len;
						// read returns -1 at end of stream. Reads of 0 bytes only cause an empty write.
						while((len = entryIn.read(buffer)) >= 0) {
							entryOut.write(buffer, 0, len);
						}
					} finally {
						entryIn.close();
						entryOut.close();
					}
				}
			}
		} finally {
			zip.close();
		}

		// entry is null only for an empty zip, in which case null is returned and the caller's
		// getAbsolutePath throws.
		if (entry != null) {
			//If the entry has a  different name from the leading directory name (the index ID), this should be the name of the temp directory 
			int directoryNameEnd = entryName.indexOf('/');
			if (directoryNameEnd != -1) 
				returnFile = new File (targetDir + entryName.substring(0, directoryNameEnd));
			else
				//The zip file has the index files in its root, so we return that
				returnFile = extractedFile;
		}
		return returnFile;
	}

	/**
	 * The separator is appended to the prefix so that a sibling like "/data/abc2" does not pass as
	 * inside "/data/abc".
	 */
	private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
		String path = file.getCanonicalPath();
		String base = baseDir.getPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Merges an addition/deletion delta file with the local index
	 * @param deltaInfo
	 * @throws Exception
	 */
	private void mergeDeltaFile(DeltaFileInfoType deltaInfo) throws Exception {
		logger.info("In mergeDeltaFile deltaFileID : " +deltaInfo.getDeltaFileID());
		// A delta whose action is turned off is neither downloaded nor added to deltaFileList.
		if (deltaInfo.getDeltaAction().equals(DeltaActionType.Addition) && doesHandleAdditions) {

				File zip = cmsDownload(deltaInfo.getDeltaFileID());
				logger.info("downloaded update file: " + zip.getAbsolutePath());
				File deltaFile = unzipIndex(zip, resource.getIndexDataDirectory());	
				logger.info("unzipped addition update file to: " + deltaFile.getAbsolutePath());	
				// The zip is removed once it is extracted, before the merge. A failed merge leaves
				// the extracted directory in place.
				zip.delete();
				
				long before = Calendar.getInstance().getTimeInMillis();
				replicator.mergeAddition(deltaFile, deltaInfo.getDeltaFileID(), deltaInfo.getDocumentCount());
				long after = Calendar.getInstance().getTimeInMillis();
				if (!deleteDirectory(deltaFile))
					logger.info("Addition complete, but was unable to completely delete temporary directory: " + deltaFile.getAbsolutePath());
				else
					logger.info("Addition of \"" + deltaInfo.getDeltaFileID() + "\"completed in " + (after-before) + "ms and the temporary directory \"" + deltaFile.getAbsolutePath() + "\" was deleted.");
				// Recorded only after a successful merge, so a stored deltaFileList lists only the
				// deltas actually applied.
				addDeltaFileToList(deltaInfo);
			
		} else if (deltaInfo.getDeltaAction().equals(DeltaActionType.Deletion) && doesHandleDeletions) {
			
			File zip = cmsDownload(deltaInfo.getDeltaFileID());
			logger.info("downloaded update file: " + zip.getAbsolutePath());
			File deltaFile = unzipIndex(zip, resource.getIndexDataDirectory());
			logger.info("unzipped deletion update file to: " + deltaFile.getAbsolutePath());
			zip.delete();
			
			long before = Calendar.getInstance().getTimeInMillis();
			replicator.mergeDeletion(deltaFile, deltaInfo.getDeltaFileID(), deltaInfo.getDocumentCount());
			long after = Calendar.getInstance().getTimeInMillis();
			if (!deleteDirectory(deltaFile))
				logger.info("Deletion complete, but was unable to completely delete temporary directory: " + deltaFile.getAbsolutePath());
			else
				logger.info("Deletion of \"" + deltaInfo.getDeltaFileID() + "\"completed in " + (after-before) + "ms and the temporary directory \"" + deltaFile.getAbsolutePath() + "\" was deleted.");
			addDeltaFileToList(deltaInfo);
		} 
	}
	
	private void addDeltaFileToList(DeltaFileInfoType deltaFileInfo) {
		deltaFileList.add(deltaFileInfo);
	}
	
	/**
	  * Subscribes to delta list notifications. i.e. Delta updates.
	  */
	private void subscribeForDeltaListChanges() {
		// Errors are logged, leaving the subscriptions null. That also makes
		// setDoesHandleAdditions and setDoesHandleDeletions do nothing.
		try {
			//Gets notifications from the producer side to notify when a new delta has been created
			additionSubscription = indexManager.subscribeForAdditions(additionNotificationConsumer);
			logger.debug("Consumer subscribed for addition notification.");
			
			//Gets notifications from the producer side to notify when a delete file has been created
			deletionSubscription = indexManager.subscribeForDeletions(deletionNotificationConsumer);
			logger.debug("Consumer subscribed for deletion notification.");
		} catch (Exception e) {
			logger.error("Failed to subscribe for delta list changes.",e);
		}
	}
	
	/**
	  * Subscribes for index removal notification
	  */
	private void subscribeForIndexRemoval() {
		try {
			//Gets notifications from the producer side to notify when the index has been removed
			removalSubscription = indexManager.subscribeForIndexRemoval(removalNotificationConsumer);
			logger.debug("Consumer subscribed for removal notification.");
		} catch (Exception e) {
			logger.error("Failed to subscribe for index removal", e);
		}
	}
	
	/**
	  * Subscribes for manager creation notification.
	  */
	private void subscribeForManagerCreation() {
		try {
			//Gets notifications when a new DeltaListManager has been created and registered
			managerCreationSubscription = indexManager.subscribeForManagerCreation(managerCreationNotificationConsumer);
			logger.debug("Consumer subscribed for manager creation notification.");
		} catch (Exception e) {
			logger.error("Failed to subscribe for manager creation", e);
		}
	}
	
	/**
	 * Delete the contents of dir and its subdirectories
	 * 
	 * @param dir The root of the directory to be deleted
	 * @return True only if all the files and directories in dir are deleted, otherwise false
	 */
	private boolean deleteDirectory(File dir) {		
		// The return value reflects only the deletion of dir itself. Results for children are
		// ignored, but a directory that still has children fails to delete, so false still shows
		// up.
		if (dir.canRead()) {
			if (dir.isDirectory()) {
				String[] files = dir.list();
				if (files != null) {
					for (int i=0; i < files.length; i++) 
						deleteDirectory(new File(dir, files[i]));
				}
			}
			return dir.delete();
		}
		return false;
	}
	
	/**
	 * A queued delta together with its index in the manager's list.
	 */
	private class DeltaData {
		public DeltaFileInfoType info;
		public int idx;
		
		public DeltaData(DeltaFileInfoType info, int idx) {
			this.info = info;
			this.idx = idx;
		}
		
		/**
		 * Anything other than a DeltaData, including null, ends up in the catch and returns false.
		 */
		public boolean equals(Object obj) {
			try {			
				DeltaData otherData = (DeltaData) obj; 
			    return (idx == otherData.idx && info.equals(otherData.info));
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	/**
	 * Adds a delta file to the download queue, unless a delta file with the same ID is already queued
	 * @param deltaFileIdx Position of the deltafileInfo in the manager's list
	 * @param deltaFileInfo Delta file info type
	 */
	private void addDeltaToDownloadQueue(int deltaFileIdx, DeltaFileInfoType deltaFileInfo) {
		
		//Before adding to the download queue we are checking if this delta file is already in download queue.
		Iterator<DeltaData> iter =downloadQueue.iterator();
		DeltaData data;
		while(iter.hasNext()){
			data=iter.next();
			if(data.info.getDeltaFileID().equalsIgnoreCase(deltaFileInfo.getDeltaFileID())){
				logger.info("The DeltaFile with id: " + deltaFileInfo.getDeltaFileID() + ", is already in the queue.");
				return;
			}
		}
		
		//adding the delta file to the download queue
		downloadQueue.addFirst(new DeltaData(deltaFileInfo, deltaFileIdx));
		
		logger.info("DeltaFileConsumer added " + deltaFileInfo.getDeltaAction().getValue() + " " + deltaFileInfo.getDeltaFileID() + " (#"+ deltaFileIdx + ") to download queue.");
	}
	
	/**
	 * Queues the delta file announced by an update notification
	 */
	private void handleUpdateNotification(UpdateNotificationMessageType notification) {
		logger.info("Update notification received (idxID: " + resource.getIndexID());
		if (notification != null) {
			// notifyAll wakes the worker if it is waiting on the empty queue.
			synchronized (downloadQueue) {
		    	addDeltaToDownloadQueue(notification.getDeltaFileIdx(),notification.getDeltaFileInfo());
		    	downloadQueue.notifyAll();
			}
	    }
		
	}
	
	/**
	 * Processes a management resource creation notification.
	 * @param notification The notification message.
	 */
	private void handleManagerCreationNotification(DeltaListManagerCreatedNotificationMessageType notification) {
		try {
			synchronized (downloadQueue) {
				//Clear the notifications received from a previous manager
				downloadQueue.clear();
			}
			synchronized (indexManager) {
				logger.info("Connecting consumer to newly-created manager");

				//connect the retrieved lookup
				EndpointReferenceType managerEPR = notification.getEndpointReference();
				
				// Sets the new EPR and connects while holding the indexManager lock, then wakes a
				// worker waiting in run.
				indexManager.setIndexManagerEPR(managerEPR);
				
				resource.setConnectionID(indexManager.connectLookup());
				
				//notify waiting threads that the index manager has been set
				indexManager.notifyAll();
			}
			
			//Synchronize with this manager because we might have not received notifications for the most recent deltas 
			synchronizeWithIndexManager();
		} catch (Exception e) {
			logger.error("Failed to set the new delta list manager EPR, received by notification.", e);
		}
	}
	
	public void close() throws Exception {
		if (additionSubscription != null)
			additionSubscription.destroy(new Destroy());
		if (deletionSubscription != null)
			deletionSubscription.destroy(new Destroy());
		if (removalSubscription != null)
			removalSubscription.destroy(new Destroy());
		if (managerCreationSubscription != null)
			managerCreationSubscription.destroy(new Destroy());
		
		//Stop the replicator thread
		replicatorThread.interrupt();
	}

	/**
	 * Removes the wrapped resource 
	 */
	private void destroyResource() throws Exception {
		// Removing the resource from its home is how an index removal notification ends this
		// lookup.
		try {
			//remove the resource from the WSReourceHome
			resource.getPorttypeContext().getWSHome().remove((ResourceKey) resource.getID());
		} catch (Exception e) {
			logger.error("Error while removing the index lookup resource.", e);
			throw new Exception("Error while removing the index lookup resource.", e);
		}
	}
	
	public class AdditionConsumerNotification extends IndexNotificationConsumer {
		public AdditionConsumerNotification(CYTATOScope scope) {
			super(DeltaFileConsumer.this.resource, scope);
		}

		/**
		 * The payload is expected to be a NotificationMessage that wraps an XML Element. Anything
		 * else fails the cast and is logged.
		 */
		protected void onNewNotification(ISNotifier.NotificationEvent event) {
			logger.debug("DeltaFileConsumer received addition notification (idxID: " + resource.getIndexID() + ").");
			Element message = null;
			try {
				message = (Element) ((ISNotifier.NotificationMessage)event.getPayload()).getMessageObject();
				UpdateNotificationMessageType notification = (UpdateNotificationMessageType) ObjectDeserializer.toObject(message, UpdateNotificationMessageType.class);				
				handleUpdateNotification(notification);
			} catch (Exception e) {
				logger.error("Error while receiving delta file addition notification.", e);
			}
		}

	}
	
	public class DeletionConsumerNotification extends IndexNotificationConsumer {
		public DeletionConsumerNotification(CYTATOScope scope) {
			super(DeltaFileConsumer.this.resource, scope);
		}

		protected void onNewNotification(ISNotifier.NotificationEvent event) {
			logger.debug("DeltaFileConsumer received deletion notification (idxID: " + resource.getIndexID() + ").");
			Element message = null;
			try {
				message = (Element) ((ISNotifier.NotificationMessage)event.getPayload()).getMessageObject();
				UpdateNotificationMessageType notification = (UpdateNotificationMessageType) ObjectDeserializer.toObject(message, UpdateNotificationMessageType.class);				
				handleUpdateNotification(notification);
			} catch (Exception e) {
				logger.error("Error while receiving delta file deletion notification.", e);
			}
		}

	}
	
	public class RemovalConsumerNotification extends IndexNotificationConsumer {
		public RemovalConsumerNotification(CYTATOScope scope) {
			super(DeltaFileConsumer.this.resource, scope);
		}

		protected void onNewNotification(ISNotifier.NotificationEvent event) {
			logger.debug("DeltaFileConsumer received index removal notification (idxID: " + resource.getIndexID() + ").");
			try {
				destroyResource();
			} catch (Exception e) {
				logger.error("Error while handling index removal notification.", e);
			}
		}

	}
	
	public class ManagerCreationConsumerNotification extends IndexNotificationConsumer {
		public ManagerCreationConsumerNotification(CYTATOScope scope) {
			super(DeltaFileConsumer.this.resource, scope);
		}

		protected void onNewNotification(ISNotifier.NotificationEvent event) {
			logger.debug("DeltaFileConsumer received manager creation notification (idxID: " + resource.getIndexID() + ").");
			Element message = null;
			try {
				message = (Element) ((ISNotifier.NotificationMessage)event.getPayload()).getMessageObject();
				DeltaListManagerCreatedNotificationMessageType notification = (DeltaListManagerCreatedNotificationMessageType) ObjectDeserializer.toObject(message, DeltaListManagerCreatedNotificationMessageType.class);				
				handleManagerCreationNotification(notification);
			} catch (Exception e) {
				logger.error("Error while deserializing manager creation notification.", e);
			}
		}

	}

}
