package org.cytato.indexmanagement.forwardindexmanagement.impl;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.cytato.common.core.state.GCUBEWSResourceKey;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.common.IndexException;
import org.cytato.indexmanagement.common.IndexManagementWSResource;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionType;
import org.cytato.indexmanagement.storagehandling.DeltaListManagementHandler;
import org.cytato.indexmanagement.storagehandling.DeltaListManager;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaFileInfoType;
import org.globus.wsrf.ResourceProperty;

/**
 * 
 * This class represents WS-Resource for Forward Index, which is an index that uses Document IDs as keys
 * and can have zero or more (key,value) pairs for each Document.
 * 
 */
public class ForwardIndexManagementResource extends IndexManagementWSResource implements  DeltaListManager
{
	public static final String RP_CONTENT_TYPE = "ContentType"; 
	public static final String RP_KEY_DESCRIPTION = "KeyDescription";
	
	static CYTATOLog logger = new CYTATOLog(ForwardIndexManagementResource.class);
	private DeltaListManagementHandler managementHandler; 
	
	
	
	/**
	 * Initialises the resource. This function is required by the GCUBEWSResource class.
	 */
	protected void initialise(Object ... args) throws Exception 
	{
		setIsInitializing(true);
		// The argument positions are fixed by the factory's create call.
		String indexID = (String) args[1];
		String[] collectionIDs = (String[]) args[2];
		
		KeyDescriptionType[] keyDescription =(KeyDescriptionType[]) args[3];
		String contentType =(String)args[4];
			
		logger.debug(" >>> ForwardIndexManagementResource::initialize"+"\n"+
				     "indexID: "+indexID+"\n"+
				     "contentType: "+ contentType+"\n"+
				     "keyDescription: ");
		for (int i=0;i<keyDescription.length;i++)
		{
			logger.debug(" type-"+keyDescription[i].getIndexTypeID()+" name-"+keyDescription[i].getKeyName());
		}
		GCUBEWSResourceKey key = (GCUBEWSResourceKey) args[0];

		//Assigning a new indexID if it isn't provided
		if (indexID == null || indexID.trim().length() == 0) 
		{
			logger.debug("No indexID given, assigning a new one: " + key.getValue().toString());
			indexID = key.getValue().toString();
		}
		
		// call the parent initializator
		super.initialise(ForwardIndexManagementContext.getPortTypeContext().getNamespace(), indexID, "MultipleKeys", collectionIDs);
		try 
		{
			createProperty(RP_CONTENT_TYPE);
			createProperty(RP_KEY_DESCRIPTION);
			setKeyDescription(keyDescription);
			setContentType(contentType);
			
			// Name of the delta-list state, built from the index ID and the key names in order.
			// With index ID "abc" and keys "title" and "date" it is "state_fwd_abc_title_date".
			// With no keys it is "state_fwd_abc".
			String name="state_fwd_"+indexID;
			for (int i=0;i<keyDescription.length;i++)
			{
					name=name+"_"+keyDescription[i].getKeyName();
			}
			
			managementHandler = new DeltaListManagementHandler(this,name);
	
			logger.debug(" <<< ForwardIndexManagementResource::initialize " + " indexID: " +indexID+"\n");
		} 
		catch(Exception e) 
		{
			logger.error("ForwardIndexManagementResource initialize failed.", e);
			throw new RuntimeException("ForwardIndexManagementResource initialize failed \n"+e.getMessage());
		}
		setIsInitializing(false);
		
	}

	
	
	/**
	 * This function is required by the GCUBEWSResource class. It is called
	 * when the Index Management Resource is stored.
	 * @param oos 
	 * @throws Exception
	*/
	@Override
	public void onStore(ObjectOutputStream oos) throws Exception 
	{
		super.onStore(oos);
		
		// The write order is content type, key count, then indexTypeID and keyName for each key,
		// then the handler state. onLoad reads in exactly this order, so any change must be made
		// in both methods.
		oos.writeObject(getResourcePropertySet().get(RP_CONTENT_TYPE).get(0));
		
		int size=getResourcePropertySet().get(RP_KEY_DESCRIPTION).size();
		oos.writeInt(size);
		for (int i=0;i< size;i++)
		{ 
			oos.writeObject(((KeyDescriptionType)getResourcePropertySet().get(RP_KEY_DESCRIPTION).get(i)).getIndexTypeID());
			oos.writeObject(((KeyDescriptionType)getResourcePropertySet().get(RP_KEY_DESCRIPTION).get(i)).getKeyName());
		}
		
		
		managementHandler.storeState(oos);
		
	}


	/**
	 * This function is required by the GCUBEWSResource class. It is called
	 * when the Index Management Resource is loaded.
	 * @param ois 
	 * @param firstLoad true when resource is loaded for the first time
	 * @throws Exception
	 */
	@Override
	public void onLoad(ObjectInputStream ois, boolean firstLoad) throws Exception 
	{
		setIsInitializing(true);
		super.onLoad(ois, firstLoad);
	
		createProperty(RP_CONTENT_TYPE);
		String contentType=(String)ois.readObject();
		setContentType(contentType);
		
		// The count written by onStore. Two strings follow for each key.
		int size=ois.readInt();
		KeyDescriptionType[] keyDescription=new KeyDescriptionType[size];
		createProperty(RP_KEY_DESCRIPTION);
		for (int i=0;i< size;i++)
		{
			keyDescription[i]=new KeyDescriptionType();
			keyDescription[i].setIndexTypeID((String)ois.readObject());
			keyDescription[i].setKeyName((String)ois.readObject());
		}
		setKeyDescription(keyDescription);
		
		// The handler is created empty here and gets its state from the stream, unlike initialise,
		// which builds it from a name.
		managementHandler = new DeltaListManagementHandler();
		managementHandler.loadState(ois,firstLoad,this);
		setIsInitializing(false);
			
	}
	
	
	/**
	 * Closing working space, invoked when resource is being removed.
	 */
	@Override
	public void onResourceRemoval()
	{
		logger.debug("onResourceRemoval() called on the ForwardIndexManagementResource with key: " + getID());
		super.onResourceRemoval();
		// The parent's removal handling runs before the delta-list handler is closed.
		managementHandler.close();
		
	}
	
	
	
	public String getContentType(){
		return((String)getResourcePropertySet().get(RP_CONTENT_TYPE).get(0));
	}
	
	
	/**
	 * Returns a new array on each call. Its elements are the objects held in the property.
	 */
	public KeyDescriptionType[] getKeyDescription(){
		KeyDescriptionType[] keyDescription;
		int size=getResourcePropertySet().get(RP_KEY_DESCRIPTION).size();
		keyDescription= new KeyDescriptionType[size];
		for (int i=0;i< size;i++)
		 keyDescription[i]=(KeyDescriptionType)getResourcePropertySet().get(RP_KEY_DESCRIPTION).get(i);
		return (keyDescription);
	}
	
	
	/**
	 * Clears the property first, so the values are replaced rather than appended, and the given
	 * order is kept.
	 */
	private void setKeyDescription(KeyDescriptionType[] keyDescription){
		int size=keyDescription.length;
		getResourcePropertySet().get(RP_KEY_DESCRIPTION).clear();
		for (int i=0;i<size;i++)
			getResourcePropertySet().get(RP_KEY_DESCRIPTION).add(keyDescription[i]);
	}
	
	
	private void setContentType(String contentType){
		getResourcePropertySet().get(RP_CONTENT_TYPE).clear();
		getResourcePropertySet().get(RP_CONTENT_TYPE).add(contentType);
	}


	/**
	 * @param collectionID deletes the id of the collection that we want to
	 * delete
	 */
	public void deleteCollection(String collectionID) 
	{
		// Removes only the first matching entry. The break also stops the loop as soon as the list
		// has been changed. A null collectionID matches nothing.
		ResourceProperty colIDs = this.getResourcePropertySet().get(RP_COLLECTION_ID);
		for (int i = 0; i < colIDs.size(); i++) 
		{
			String curID = (String) colIDs.get(i);
			if (curID.equals(collectionID)) 
			{
				colIDs.remove(curID);
				break;
			}
		}
	}

	


	
	public DeltaListManagementHandler getIndexManagerHandler()
	{
		
		return managementHandler;
		
	}



	public boolean isDeltaValid(DeltaFileInfoType deltaFileInfo) throws IndexException 
	{
		// Every delta file is accepted.
		return true;
	}

}
