/*
 * Creates forward index management resources on request. createResource unpacks the index ID,
 * collection IDs, key descriptions and content type, makes a fresh key from a UUID, and asks the
 * shared port-type context's home to build the resource with those values. It then stores the
 * resource and returns its index ID and endpoint reference. Any failure in that creation step is
 * logged and turned into a retry-equivalent fault.
 */
package org.cytato.indexmanagement.forwardindexmanagement.impl;

import org.apache.axis.components.uuid.UUIDGen;
import org.apache.axis.components.uuid.UUIDGenFactory;
import org.cytato.common.core.contexts.CYTATOServiceContext;
import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.faults.CYTATOFault;
import org.cytato.common.core.faults.CYTATORetryEquivalentFault;
import org.cytato.common.core.porttypes.CYTATOPortType;
import org.cytato.common.core.state.GCUBEWSResourceKey;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.CreateResource;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.CreateResourceResponse;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionArray;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionType;

/**
 * This class implements the ForwardIndexManagement port type factory operations.  
 * 
 *
 */
public class ForwardIndexManagementFactoryService extends CYTATOPortType {

	private static CYTATOLog logger = new CYTATOLog(ForwardIndexManagementFactoryService.class);
	/**
	 * One generator shared by all calls; each created resource gets its own UUID-based key.
	 */
	private static final UUIDGen uuidGen = UUIDGenFactory.getUUIDGen();
	
	/**
	 * no-argument constructor for the port type factory
	 */
	public ForwardIndexManagementFactoryService() {
		super();
		logger.debug("ForwardIndexManagementFactoryService constructed");
	}
	
	
	
	
	
	/**
	 * This method is used to create a new Forward Index Management resource instance.
	 */
	public final CreateResourceResponse createResource(CreateResource params) throws CYTATOFault
	{
		String indexID = params.getIndexID();
		String[] collectionIDs = params.getCollectionID();
		KeyDescriptionArray keyDescriptionArray=params.getKeyDescription();
		// Concatenation turns a missing content type into the string "null" instead of passing
		// null to the resource.
		String contentType=params.getContentType()+"";
			
		CreateResourceResponse response = new CreateResourceResponse();
		ForwardIndexManagementResource resource = null;
		// Unpacked outside the try, so a missing key description array fails here as a runtime
		// exception rather than as a fault.
		KeyDescriptionType[] keyDescription=keyDescriptionArray.getArray();
		
		logger.debug(" >>>  ForwardIndexManagementFactoryService::Create Resource  IndexID "+indexID +" "+contentType+" "+"KeyDescription: ");
		for (int i=0;i<keyDescription.length;i++)
		{
			logger.debug(" type-"+keyDescription[i].getIndexTypeID()+" name-"+keyDescription[i].getKeyName());
		}
		
		// Create the resource 
		try 
		{			
			CYTATOStatefulPortTypeContext ptctx = ForwardIndexManagementContext.getPortTypeContext();
			GCUBEWSResourceKey key=ptctx.makeKey(uuidGen.nextUUID());
			// The argument order must match what the resource's initialise reads: key at index 0,
			// then index ID, collection IDs, key descriptions and content type.
			resource = (ForwardIndexManagementResource) ptctx.getWSHome().create(key,new Object[] { key,indexID,collectionIDs,keyDescription,contentType});
			// Read back from the resource because an empty or blank requested ID is replaced there
			// by the key's value.
			response.setIndexID(resource.getIndexID());
			response.setEndpointReference(resource.getEPR());
			// make sure the resource is stored
			resource.store();
		} 
		catch (Exception e) 
		{
			logger.error(" *** Failed to create forward index management resource.",e);
			throw new CYTATORetryEquivalentFault(new String[] { " *** Failed to create forward index management resource *** "+e});
		}
		logger.debug(" <<<  ForwardIndexManagementFactoryService::Create Resource \n");
		return response;
	}

	
	/**
	 * @see org.cytato.common.core.porttypes.CYTATOPortType#getServiceContext()
	 */
	protected CYTATOServiceContext getServiceContext() {
		return ServiceContext.getContext();
	}

	
}
