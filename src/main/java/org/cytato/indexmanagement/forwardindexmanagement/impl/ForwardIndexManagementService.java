package org.cytato.indexmanagement.forwardindexmanagement.impl;

import java.rmi.RemoteException;

import org.cytato.common.core.contexts.CYTATORemotePortTypeContext;
import org.cytato.common.core.faults.CYTATOFault;
import org.cytato.common.core.faults.CYTATOUnrecoverableFault;
import org.cytato.common.core.porttypes.gcubeprovider.stubs.CYTATOProvider;
import org.cytato.common.core.porttypes.gcubeprovider.stubs.CYTATOProviderServiceAddressingLocator;
import org.cytato.common.core.types.VOID;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.common.IndexWSResource;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.DestroyPartially;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.DestroyPartiallyResponse;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.GetIndexInformation;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.GetIndexInformationResponse;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionArray;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.StringArray;
import org.globus.wsrf.ResourceException;
import org.oasis.wsrf.lifetime.Destroy;

/**
 * This class implements the ForwardIndexManagement port type operations.  
 * 
 * 
 */
public class ForwardIndexManagementService
{
	private static CYTATOLog logger = new CYTATOLog(ForwardIndexManagementService.class);
	
	
	/**
	 * No-argument constructor for the port type instantiation.
	 */
	public ForwardIndexManagementService() 
	{
		super();
		logger.debug("ForwardIndexManagementService constructed");
	}
	
	
	/**
	 * Returns information about index
	 */
	public GetIndexInformationResponse getIndexInformation(GetIndexInformation getIndexInformationRequest) throws CYTATOFault
	{
		logger.debug(" >>> ForwardIndexManagementService::getIndexInformation ");
		try 
		{
			// Finds the resource addressed by the current call; there is no explicit key.
			ForwardIndexManagementResource resource = getResource(); 
			GetIndexInformationResponse info = new GetIndexInformationResponse();
			info.setIndexID(resource.getIndexID());
			info.setCollectionID(new StringArray(resource.getCollectionID()));
			info.setFields(new StringArray(resource.getFields()));
			info.setContentType(resource.getContentType());
			KeyDescriptionArray keyArray=new KeyDescriptionArray(resource.getKeyDescription());
			info.setKeyDescription(keyArray);
			
			logger.debug(" <<< ForwardIndexManagementService::getIndexInformation ");
			return info;
		} 
		catch (Exception e) 
		{
			// Any failure while reading the resource is reported as unrecoverable.
			throw new CYTATOUnrecoverableFault(new String[] {"Failed to access the WS-resource: " + e});
		}
	}
	
	
	/**
	 * Destroys WS-resource. However it leaves the index files in order to keep the index information persistent.
	 * This operation does not destroy the actual service instance.
	 */
	public DestroyPartiallyResponse destroyPartially(DestroyPartially destroyPartiallyRequest) throws CYTATOFault
	{
		logger.debug(" >>> ForwardIndexManagementService::destroyPartially ");
		try 
		{
			ForwardIndexManagementResource resource = getResource();
			// Must be set before destroy is called, so that the removal that follows leaves the
			// index files in place.
			resource.setDestructionMode(IndexWSResource.DestructionMode.REMOVAL_ONLY);
			CYTATOProviderServiceAddressingLocator sal = new CYTATOProviderServiceAddressingLocator();
			CYTATOProvider selfReference = sal.getCYTATOProviderPort(resource.getEPR());
			// Destroy is sent through a proxy to the resource's own endpoint, so it takes the
			// standard lifetime Destroy path, which includes the home's onRemove.
			selfReference = CYTATORemotePortTypeContext.getProxy(selfReference, resource.getServiceContext());
			selfReference.destroy(new Destroy());
			logger.debug(" <<< ForwardIndexManagementService::destroyPartially ");
			return new DestroyPartiallyResponse(); 
		} 
		catch (Exception e) 
		{
			throw new CYTATOUnrecoverableFault(new String[] { "Failed to partially destroy the WS-resource: " + e});
		} 
	}
	
	
	
	
	/**
	 * Adds new collections that will use the index.
	   Newly added collections will be able to store their data on top of the pre-existing index.
	 */
	public VOID addCollections(StringArray addCollectionsRequest) throws CYTATOFault {
		
		try 
		{
			ForwardIndexManagementResource resource = getResource();
			String colIDs[] = addCollectionsRequest.getArray();
			// Only RemoteException is turned into a CYTATOFault. A null array or any other runtime
			// exception propagates unchanged.
			for(String colID: colIDs) {
				resource.addCollectionID(colID);
			}
			// Persists the added collection IDs.
			resource.store();
		} 
		catch (RemoteException re) 
		{
			throw new CYTATOFault(new String[] { re.getMessage() });
		}
		return new VOID();
		
	}
	
	
	
	/**
	 * Adds new fields that will be used by the index.
	 */
	public VOID addFields(StringArray addFieldsRequest) throws CYTATOFault {
		
		try 
		{
			ForwardIndexManagementResource resource = getResource();
			String fields[] = addFieldsRequest.getArray();
			for(String field: fields) {
				resource.addField(field);
			}
			// Persists the added fields. A failure here is covered by the RemoteException
			// handling.
			resource.store();
		} 
		catch (RemoteException re) 
		{
			throw new CYTATOFault(new String[] { re.getMessage() });
		}
		return new VOID();
		
	}
	
	
	
	
	private ForwardIndexManagementResource getResource() throws ResourceException
	{
		// Returns the resource targeted by the current request, cast to this resource type.
		return (ForwardIndexManagementResource) ForwardIndexManagementContext.getPortTypeContext().getWSHome().find();
	}
	
	
}
