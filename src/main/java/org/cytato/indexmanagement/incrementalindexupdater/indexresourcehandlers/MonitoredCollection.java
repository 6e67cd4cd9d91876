/*
 * Polls a collection for changes and reports objects added or deleted since the previous poll.
 * firstTimeInitialization must run first. It either takes a fresh snapshot and writes it under the
 * persistence root, or reloads the last check time from that file. For metadata collections,
 * checkForModifications asks the information system for the collection's last update time. Only
 * when that time is newer than the previous check does it read the current MOIDs from the metadata
 * view, merge-diff them against the sorted list on disk, and rewrite the file. Content collections
 * persist only the check time and always report an empty change list. cleanUp deletes the
 * persisted file.
 */
package org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.cytato.common.core.contexts.GHNContext;
import org.cytato.common.core.informationsystem.client.AtomicCondition;
import org.cytato.common.core.informationsystem.client.ISClient;
import org.cytato.common.core.informationsystem.client.queries.GCUBEMCollectionQuery;
import org.cytato.common.core.resources.GCUBEMCollection;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.contentmanagement.contentmanager.stubs.calls.iterators.RemoteIterator;
import org.cytato.contentmanagement.gcubedocumentlibrary.io.ViewReader;
import org.cytato.contentmanagement.gcubedocumentlibrary.projections.Projections;
import org.cytato.contentmanagement.gcubedocumentlibrary.views.MetadataView;
import org.cytato.contentmanagement.gcubemodellibrary.elements.CytaToDocument;
import org.cytato.indexmanagement.incrementalindexupdater.ResourceModificationList;
import org.cytato.indexmanagement.incrementalindexupdater.ServiceContext;

public class MonitoredCollection extends MonitoredResource{
	
	public enum CollectionType {CONTENT_COLLECTION, METADATA_COLLECTION};
	
	/**
	 * One logger shared by all instances.
	 */
	static CYTATOLog logger = new CYTATOLog(MonitoredCollection.class);	 
	
	private CollectionType colType;
	private String colID;
	/**
	 * Milliseconds since the epoch. It is 0 until firstTimeInitialization sets or loads it, and it
	 * is written as the first line of the persisted file.
	 */
	private long lastCheckTime;
	
	public MonitoredCollection(CollectionType colType, String colID){
		this.colType = colType;
		this.colID = colID;
		this.lastCheckTime = 0;
	}
	
	public String getCollectionID(){
		return this.colID;
	}

	public CollectionType getCollectionType(){
		return this.colType;
	}
	
	/**
	 * Type plus collection ID, for example "METADATA_COLLECTION_abc" for collection "abc".
	 */
	@Override
	public String getID() {
		return colType.toString() + "_" + colID;
	}

	/**
	 * With loadFromDisk, only lastCheckTime is restored. The stored MOID list is read later, by
	 * checkForModifications, and only when the collection has changed.
	 */
	@Override
	public void firstTimeInitialization(boolean loadFromDisk) throws Exception {
		logger.debug("Initializing MonitoredCollection object (collectionType: " + this.colType + ") ..."); 
		
		if(!loadFromDisk){
			lastCheckTime = Calendar.getInstance().getTimeInMillis();
			if(colType.equals(CollectionType.METADATA_COLLECTION))
				storeMetadataCollectionDataToFile(getMetadataCollectionContents());
			else
				storeContentCollectionDataToFile();
		}else{
			if(colType.equals(CollectionType.CONTENT_COLLECTION))
				loadContentCollectionDataFromFile();
			else
				loadMetadataCollectionDataFromFile();
		}
	}

	/**
	 * Delivers the objects added to or deleted from the collection since the last checkForModifications() call.
	 */
	@Override
	public ResourceModificationList checkForModifications() throws Exception {
		logger.debug("Will now check for modifications in collection " + this.colID + "(" + this.colType + ")");
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss z");
		
		// Kept so the window for this check runs from the previous check time and so it can be
		// restored if the query fails.
		long prevLastCheckTime = lastCheckTime;
		// Advanced before the IS query. A modification made while this check runs is later than
		// the new check time and is caught next time. A failed IS query puts it back.
		lastCheckTime = Calendar.getInstance().getTimeInMillis();
		
		logger.debug("Last check time: " + sdf.format(new Date(prevLastCheckTime)));
		logger.debug("Current time: " + sdf.format(new Date(lastCheckTime)));
		
		if(this.colType.equals(CollectionType.METADATA_COLLECTION)){
			
			/*
			 * Find MC's last modification time
			 */
			List<GCUBEMCollection> mcs = null;
			try{
				ISClient client=GHNContext.getImplementation(ISClient.class);
				GCUBEMCollectionQuery q = client.getQuery(GCUBEMCollectionQuery.class);
				q.addAtomicConditions(new AtomicCondition[]{new AtomicCondition("/ID", this.colID)});
				mcs = client.execute(q,  ServiceContext.getContext().getRIScope());
				// A missing or ambiguous IS answer restores the old check time and returns null,
				// not an empty list.
				if(mcs == null || mcs.size() != 1){
					lastCheckTime = prevLastCheckTime;
					return null;
				}
			}catch (Exception e) {
				lastCheckTime = prevLastCheckTime;
				logger.error("Failed to get the last modification time of the metadata collection: " + this.colID,  e);
				throw new Exception("Failed to get the last modification time of the metadata collection: " + this.colID, e);
			}
			
			long lastModTime = mcs.get(0).getLastUpdateTime().getTimeInMillis();
			logger.debug("MC last modification time: " + sdf.format(new Date(lastModTime)));
			
			// Worked case: previous check 1000 and last update 1500 leads to a diff. A last update
			// of exactly 1000 counts as unchanged.
			if(lastModTime > prevLastCheckTime){
				//The MC was modified between the previous check and the current one
				IODesc oldMOIDList[] = loadMetadataCollectionContentsFromFile();
				IODesc newMOIDList[] = this.getMetadataCollectionContents();
				
				ResourceModificationList ret = compareMetadataCollectionContents(oldMOIDList, newMOIDList);
				
				logger.debug("New objects in metadata collection " + this.colID + ": " + ret.getAddedIDs().size());
				logger.debug("Deleted objects in metadata collection " + this.colID + ": " + ret.getDeletedIDs().size());
			
				// The snapshot is rewritten with the new lastCheckTime, so the next check diffs
				// against these contents.
				storeMetadataCollectionDataToFile(newMOIDList);
				
				return ret;
			}else
				logger.debug("No modifications detected for metadata collection " + this.colID);
				//MC hasn't been modified since the last check
				
		}else{//In case of content collection
			// Content collections only log the window, then fall through to the empty list below.
			logger.debug("Modification time window is: [" + sdf.format(new Date(prevLastCheckTime)) + ", " + sdf.format(lastCheckTime) + "]");
		}
		// Empty list for an unchanged metadata collection and for every content collection.
		return new ResourceModificationList();
	}
	
	/**
	 * Returns the MOIDs sorted ascending, which the merge diff requires. Throws if no view is
	 * found or any error occurs.
	 */
	private IODesc[] getMetadataCollectionContents() throws Exception{
		try{
			MetadataView mView = new MetadataView(ServiceContext.getContext().getRIScope());
			mView.setId(this.colID);
			// If several views match, the first one is used.
			List<MetadataView> similar = mView.findSimilar();
			MetadataView viewFound =null;
			
			if(similar == null || similar.isEmpty()){
				logger.error("Could not find Metadata View for id: " + this.colID);
				throw new Exception("Could not find Metadata View for id: " + this.colID);
			}

			viewFound = similar.get(0);
			
			ViewReader viewReader = viewFound.reader();
			RemoteIterator<CytaToDocument> docIter = viewReader.get(Projections.document().where(Projections.CREATION_TIME));
			
			ArrayList<IODesc> ret = new ArrayList<IODesc>();
			while(docIter.hasNext()){
				CytaToDocument doc = docIter.next();
				//In the case of Metadata Collection the OID and MOID are the same
				//Ideally this should be come from the Metadata View
				ret.add(new IODesc(doc.id(), doc.id()));
			}
			IODesc[] result = ret.toArray(new IODesc[ret.size()]);
			// Sorted by MOID through IODesc.compareTo.
			Arrays.sort(result);
			return result;
		}catch (Exception e) {
			logger.error("Error while retrieveing the contents of the metadata collection: " + this.colID, e);
			throw new Exception("Error while retrieveing the contents of the metadata collection: " + this.colID, e);
		}
	}
	
	private void storeMetadataCollectionDataToFile(IODesc[] MOIDList) throws Exception{
		
		// Metadata snapshots go to "mc_<colID>" under the persistence root, and content
		// collections use "c_<colID>".
		String fileName = ServiceContext.getContext().getPersistenceRoot().getAbsolutePath() + "/mc_" + this.colID;
		
		logger.debug("Storing MOID list of metadata collection " + this.colID + " to: " + fileName + "...");
		
		BufferedWriter out = null;
		
		try{
			out = new BufferedWriter(new FileWriter(fileName));
			
			out.write(String.valueOf(this.lastCheckTime));
			out.newLine();
			
			out.write(String.valueOf(MOIDList.length));
			out.newLine();
			
			for(IODesc o: MOIDList){
				// The loader splits each line on a space and takes parts 0 and 1, so this layout
				// reads back correctly only for IDs without spaces.
				out.write(o.getMOID() + " " + o.getOID());
				out.newLine();
			}
		}catch(Exception e){
			throw e;
		}finally{
			if(out != null)
				out.close();
		}
	}
	
	private IODesc[] loadMetadataCollectionContentsFromFile() throws Exception{
		String fileName = ServiceContext.getContext().getPersistenceRoot().getAbsolutePath() + "/mc_" + this.colID;
		logger.debug("Loading MOID list of metadata collection " + this.colID + " from: " + fileName + "...");
		
		BufferedReader in = null;
		IODesc[] MOIDList = null;
		
		try{
			in = new BufferedReader(new FileReader(fileName));
			
			//Discard the lastCheckTime field from this function
			in.readLine();
			
			// The count line decides how many entry lines are read.
			int numMOs = Integer.parseInt(in.readLine());
			MOIDList = new IODesc[numMOs];
			
			for(int i=0; i<numMOs; i++){
				String line = in.readLine();
				String p[] = line.split(" ");
				// The constructor takes OID first, so p[1] is the OID and p[0] the MOID.
				MOIDList[i] = new IODesc(p[1], p[0]);
			}
		}catch(Exception e){
			throw e;
		}finally{
			if(in != null)
				in.close();
		}
		return MOIDList;
	}
	
	/**
	 * Restores only lastCheckTime. The MOID list is left on disk for the next diff.
	 */
	private void loadMetadataCollectionDataFromFile() throws Exception{
		String fileName = ServiceContext.getContext().getPersistenceRoot().getAbsolutePath() + "/mc_" + this.colID;
		
		BufferedReader in = null;
		
		try{
			in = new BufferedReader(new FileReader(fileName));
			lastCheckTime = Long.parseLong (in.readLine());
		}catch(Exception e){
			throw e;
		}finally{
			if(in != null)
				in.close();
		}		
	}
	
	private void storeContentCollectionDataToFile() throws Exception{
		
		String fileName = ServiceContext.getContext().getPersistenceRoot().getAbsolutePath() + "/c_" + this.colID;
		logger.debug("Storing last update time of content collection " + this.colID + " to: " + fileName + "...");
		
		BufferedWriter out = null;
		
		try{
			out = new BufferedWriter(new FileWriter(fileName));
			
			out.write(String.valueOf(this.lastCheckTime));
			out.newLine();
			
		}catch(Exception e){
			throw e;
		}finally{
			if(out != null)
				out.close();
		}
	}
	
	/**
	 * Reads back the single time line that storeContentCollectionDataToFile wrote.
	 */
	private void loadContentCollectionDataFromFile() throws Exception{
		String fileName = ServiceContext.getContext().getPersistenceRoot().getAbsolutePath() + "/c_" + this.colID;
		logger.debug("Loading last update time of content collection " + this.colID + " from: " + fileName + "...");
		
		BufferedReader in = null;
		
		try{
			in = new BufferedReader(new FileReader(fileName));
			lastCheckTime = Long.parseLong (in.readLine());
		}catch(Exception e){
			throw e;
		}finally{
			if(in != null)
				in.close();
		}		
	}
	
	/**
	 * Merge walk over two arrays sorted ascending by MOID. equals and compareTo both look only at
	 * MOIDs. Trace with old [a,c] and new [b,c]: a<b marks a deleted; c>b marks b added; c equals
	 * c and both advance. Result: added [b], deleted [a].
	 */
	private ResourceModificationList compareMetadataCollectionContents(IODesc oldMOIDList[], IODesc newMOIDList[]) throws Exception{
		
		ResourceModificationList ret = new ResourceModificationList();
		
		int oldSize = oldMOIDList.length;
		int newSize = newMOIDList.length;
		
		int currOld=0;
		int currNew=0;
		
		while((currOld != oldSize && currNew!= newSize)){
			if(oldMOIDList[currOld].equals(newMOIDList[currNew])){
				currOld++;
				currNew++;
			}else{
				int compResult = oldMOIDList[currOld].compareTo(newMOIDList[currNew]);
				//If the current old is smaller than the current new
				//then the current old MOID has been deleted
				
				if(compResult < 0){
					ret.addDeletedID(oldMOIDList[currOld]);
					logger.debug("Detected deleted object: MOID " + oldMOIDList[currOld].getMOID() + " , OID " + oldMOIDList[currOld].getOID());
					currOld++;
				}else{
					ret.addAddedID(newMOIDList[currNew]);
					logger.debug("Detected new object: MOID " + newMOIDList[currNew].getMOID() + " , OID " + newMOIDList[currNew].getOID());
					currNew++;
				}
			}
		}
		
		// Old entries left after the other array runs out were deleted.
		for(int i=currOld; i<oldSize; i++){
			ret.addDeletedID(oldMOIDList[i]);
			logger.debug("Detected deleted object: " + oldMOIDList[i]);
		}
		
		// New entries left after the other array runs out were added.
		for(int i=currNew; i<newSize; i++){
			ret.addAddedID(newMOIDList[i]);
			logger.debug("Detected new object: " + newMOIDList[i]);
		}
			
		return ret;
	}
	
	/**
	 * Removes whichever file matches this collection's type, if it exists.
	 */
	public void cleanUp() {
		String fileName = null;
		
		if(this.colType.equals(CollectionType.METADATA_COLLECTION))
			fileName = ServiceContext.getContext().getPersistenceRoot().getAbsolutePath() + "/mc_" + this.colID;
		else
			fileName = ServiceContext.getContext().getPersistenceRoot().getAbsolutePath() + "/c_" + this.colID;
		
		File f = new File(fileName);
		if(f.exists())
			f.delete();
	}
}
