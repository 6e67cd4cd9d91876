/*
 * Keeps a full-text index in step with the collection it covers. initialize reads the index ID,
 * XSLT ID and content flag from the parameters, then asks the index management resource for the
 * collection ID and index type name. When the collection changes, added IDs go into a result set,
 * the data transformation service turns them into rowsets, and a new updater resource is created
 * to process those rowsets. Deleted IDs go to another new updater resource as a delete request.
 * Each remote step runs in an anonymous service handler whose interact method does the call once
 * setHandled has given it a cache and run has been called.
 */
package org.cytato.indexmanagement.incrementalindexupdater.indexresourcehandlers;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketException;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.CYTATORemotePortTypeContext;
import org.cytato.common.core.faults.CYTATORetrySameFault;
import org.cytato.common.core.faults.CYTATOUnrecoverableException;
import org.cytato.common.core.security.CYTATOSecurityManager;
import org.cytato.common.core.types.VOID;
import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSResourceWSRFType;
import org.cytato.common.searchservice.searchlibrary.rswriter.RSXMLWriter;
import org.cytato.datatransformation.datatransformationservice.stubs.ContentType;
import org.cytato.datatransformation.datatransformationservice.stubs.DataTransformationServicePortType;
import org.cytato.datatransformation.datatransformationservice.stubs.Input;
import org.cytato.datatransformation.datatransformationservice.stubs.Output;
import org.cytato.datatransformation.datatransformationservice.stubs.Parameter;
import org.cytato.datatransformation.datatransformationservice.stubs.TransformData;
import org.cytato.datatransformation.datatransformationservice.stubs.TransformDataWithTransformationUnit;
import org.cytato.indexmanagement.fulltextindexmanagement.stubs.FullTextIndexManagementPortType;
import org.cytato.indexmanagement.fulltextindexmanagement.stubs.GetIndexInformationResponse;
import org.cytato.indexmanagement.fulltextindexmanagement.stubs.service.FullTextIndexManagementServiceAddressingLocator;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.CreateResource;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.CreateResourceResponse;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.DeleteDocuments;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.FullTextIndexUpdaterFactoryPortType;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.FullTextIndexUpdaterPortType;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.service.FullTextIndexUpdaterServiceAddressingLocator;
import org.cytato.indexmanagement.incrementalindexupdater.ResourceModificationList;
import org.cytato.indexmanagement.incrementalindexupdater.ServiceContext;
import org.cytato.indexmanagement.incrementalindexupdater.servicehandlers.DTSServiceHandler;
import org.cytato.indexmanagement.incrementalindexupdater.servicehandlers.FullTextIndexUpdaterServiceHandler;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.FullTextIndexingParams;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.TypeOfIndex;

public class FullTextIndexResourceHandler extends MonitoredResourceHandler {

	/**
	 * Picks the content path or the metadata path: OIDs or MOIDs in the result set, which
	 * transformation request is built, and which collection type getMonitoredResource reports.
	 */
	private boolean isContentCollection;
	
	/**
	 * Type name of the index, read from the index management resource; only the metadata
	 * transformation request sends it, as the "indexType" parameter.
	 */
	private String indexTypeID;
	
	@Override
	public void initialize(Object params) throws Exception {
		
		// The cast throws ClassCastException for any other parameter type, before any field is
		// set.
		FullTextIndexingParams p = (FullTextIndexingParams)params;
				
		// These fields are set before the remote lookup, so they keep their values even when the
		// lookup below fails.
		this.typeOfIndex = TypeOfIndex.INDEX_FULLTEXT.toString();
		this.transformationXSLTID = p.getTransformationXSLTID();
		this.indexID = p.getIndexID();
		this.isContentCollection = p.isIsContentCollection();
		
		logger.debug ("Initializing FullTextIndexResourceHandler, indexID: " + this.indexID + ", transformationXSLT: " + this.transformationXSLTID + ", isContentCollection: " + this.isContentCollection);
		
		FullTextIndexManagementServiceAddressingLocator ftIndexManagementInstanceLocator = new FullTextIndexManagementServiceAddressingLocator();
		try {
			// The index management endpoint is found by this namespace and then wrapped in a proxy
			// carrying the service's scope and security manager.
			FullTextIndexManagementPortType ftIndexManagementInstance = ftIndexManagementInstanceLocator.getFullTextIndexManagementPortTypePort (this.findIndexManagerResource("http://cytato-system.org/namespaces/indexmanagement/FullTextIndexManagementService"));
			ftIndexManagementInstance = CYTATORemotePortTypeContext.getProxy(ftIndexManagementInstance,ServiceContext.getContext().getRIScope(),new CYTATOSecurityManager[]{ServiceContext.getContext()});
			GetIndexInformationResponse info = ftIndexManagementInstance.getIndexInformation(new VOID());
			// Only the first entry of this array is used later; an empty array would make the
			// later collectionID[0] lookups throw.
			this.collectionID = info.getCollectionID().getArray();
	    	this.indexTypeID = info.getIndexTypeName();
		}catch (Exception e) {
			logger.error("Unable to retrieve index properties from the full text index management resource.", e);
			
			// Any failure in the lookup, including a null response, is logged and rethrown as a
			// CYTATORetrySameFault that carries only the message.
			throw new CYTATORetrySameFault(new String []{"Unable to retrieve index properties from the full text index management resource."});
		}
	}
	
	@Override
	protected void loadState(ObjectInputStream ois) throws Exception {
		
		// Reads must match the write order in storeState: the boolean first, then the index type
		// string.
		this.isContentCollection = ois.readBoolean();
    	this.indexTypeID = (String)ois.readObject();
	}
	
	@Override
	protected void storeState(ObjectOutputStream oos) throws Exception {
		
		oos.writeBoolean(this.isContentCollection);
    	oos.writeObject(this.indexTypeID);
	}
	
	@Override
	public MonitoredResource getMonitoredResource() {
		
		// Uses only the first collection ID.
		return new MonitoredCollection((isContentCollection ? MonitoredCollection.CollectionType.CONTENT_COLLECTION : MonitoredCollection.CollectionType.METADATA_COLLECTION) , this.collectionID [0]);
	}
	
	@Override
	public void onMonitoredResourceModified(ResourceModificationList modifications)  {
				
		logger.debug("Collection modified, full text index must be updated accordingly.");

		//if there are new objects
		if (modifications.getAddedIDs().size() > 0) {
						
			//create ResultSet containing the new object IDs
			String newIDSRS = null;
			
			try {				
				 // For a content collection each element holds the object's OID, otherwise its
				 // MOID, always tagged with the first collection ID.
				 RSXMLWriter writer = RSXMLWriter.getRSXMLWriter();
					
				 //for each ID
				 for (IODesc ID : modifications.getAddedIDs()) {
				 		writer.addResults(new ResultElementGeneric ((this.isContentCollection ? ID.getOID() : ID.getMOID()), this.collectionID [0], "p"));
				 }
				 
				 // The writer is closed before its locator is taken.
				 writer.close(); 
				 newIDSRS = writer.getRSLocator(new RSResourceWSRFType()).getLocator();
				  
			}catch (Exception e) {			
				this.logger.error("Failed to create ResultSet containing the new IDs of the collection.", e);
				
				// A null locator marks failure and skips the transformation and update stages
				// below.
				newIDSRS = null;
			}
			
			//retrieve objects and transform them to rowsets
			String newObjectRowsetsRS = null;
	
			// Each stage runs only when the one before it produced a non-null locator. Errors are
			// logged rather than thrown, since this method declares no exceptions.
			if (newIDSRS != null) {
	
				try {
					
					newObjectRowsetsRS = this.transformNewObjectsToRowsets(newIDSRS);
	
				}catch (Exception e) {
					logger.error("Failed to transform the new objects to rowsets.", e);
				}
			}
	
			//Use the produced rowsets to update the index
			if (newObjectRowsetsRS != null) {
	
				try {
					this.updateIndexWithNewObjects(newObjectRowsetsRS);
				}catch (Exception e) {
					logger.error("Error while updating index resource with new data.", e);
				}
			}
		}

		//if there are deleted objects
		if (modifications.getDeletedIDs().size() > 0) {
			try {
				// After the size check the list is not empty, so toArray returns an array filled
				// with every deleted descriptor.
				this.updateIndexWithDeletedObjects(modifications.getDeletedIDs().toArray(new IODesc [1]));
			} catch (Exception e) {
				logger.error("Error while updating index with deleted objects.", e);
			}
		}
	}
	
	
	/**
	 * Returns the locator of the rowset result set, or null if no interact call stored an output.
	 */
	private String transformNewObjectsToRowsets (String newObjectsRS) throws Exception {
		
		// The anonymous handler keeps the DTS result in its own output field, which getDTSOutput
		// reads after run returns.
		DTSServiceHandler handler = new DTSServiceHandler() {
			
			private String output = null;
			
			protected void interact (EndpointReferenceType endpoint) throws Exception {

				DataTransformationServicePortType dts = null;
				try {
					dts = getDTSPortType (endpoint);
				} catch (Exception e ) {
					logger.error ("Failed to get the gDTS service porttype", e);
					// The port type failure becomes a plain Exception with no cause; its details
					// appear only in the log.
					throw new Exception();
				}

				// A content collection uses a plain TransformData request with input type
				// "Collection". A metadata collection uses a transformation-unit request, input
				// type "MCollection", that also passes the XSLT ID and index type.
				if (isContentCollection) {
					TransformData request = new TransformData ();
					Input input = new Input ();
					input.setInputType ("Collection");
					input.setInputValue (collectionID [0]);
					// The result set of new IDs goes in as the getElementsRS input parameter, so
					// only those objects are transformed.
					input.setInputparameters (new Parameter[]  {new Parameter ("getElementsRS", newObjectsRS)});
					request.setInput (input);
					
					Output output = new Output ();
					output.setOutputType("RSXML");
					request.setOutput(output);
					
					ContentType targetContentType = new ContentType ();
					targetContentType.setMimeType ("text/xml");
					Parameter contentTypeParameter = new Parameter ();
					contentTypeParameter.setName ("schemaURI");
					contentTypeParameter.setValue ("http://ftrowset.xsd");
					Parameter[] contentTypeParameters = {contentTypeParameter};
					targetContentType.setParameters (contentTypeParameters);
					request.setTargetContentType (targetContentType);
					
					try {
						this.output = dts.transformData (request).getOutput();
						
					} catch (Exception e ) {
						
						// A SocketException cause is rethrown as a plain Exception, keeping it
						// apart from the CYTATOUnrecoverableException thrown for every other
						// failure, so the handler can tell a connection problem from a request
						// that will fail again.
						if (e.getCause() instanceof SocketException) {
							
							throw new Exception();
						}
						
						throw new CYTATOUnrecoverableException (e);
					}
				}else {
					TransformDataWithTransformationUnit request = new TransformDataWithTransformationUnit ();
					Input input = new Input ();
					input.setInputType ("MCollection");
					input.setInputValue (collectionID [0]);
					// The array holds the same Input object, so parameters set on it on the next
					// line still reach the request.
					Input[] inputs = {input};
					input.setInputparameters (new Parameter[]  {new Parameter ("getElementsRS", newObjectsRS)});
					request.setInputs (inputs);
					
					Output output = new Output ();
					output.setOutputType("RSXML");
					request.setOutput(output);
					
					ContentType targetContentType = new ContentType ();
					targetContentType.setMimeType ("text/xml");
					Parameter contentTypeParameter = new Parameter ();
					contentTypeParameter.setName ("schemaURI");
					contentTypeParameter.setValue ("http://ftrowset.xsd");
					Parameter[] contentTypeParameters = {contentTypeParameter};
					targetContentType.setParameters (contentTypeParameters);
					request.setTargetContentType (targetContentType);
					
					// The program is picked by this ID and its unit "0"; the XSLT and index type
					// go in as unbound parameters.
					request.setTPID ("$FtsRowset_Transformer");
					request.setTransformationUnitID ("0");
					
					Parameter xsltParameter = new Parameter ();
					xsltParameter.setName ("xslt");
					xsltParameter.setValue (transformationXSLTID);
					
					Parameter indexTypeParameter = new Parameter ();
					indexTypeParameter.setName ("indexType");
					indexTypeParameter.setValue (indexTypeID);
					
					logger.debug(transformationXSLTID);
					
					Parameter[] tProgramUnboundParameters = {xsltParameter, indexTypeParameter};
					
					request.setTProgramUnboundParameters (tProgramUnboundParameters);
					
					try {
						this.output = dts.transformDataWithTransformationUnit (request).getOutput();
						
					} catch (Exception e ) {
						
						// The same split as the content branch: a socket cause gives a plain
						// Exception, anything else a CYTATOUnrecoverableException.
						if (e.getCause() instanceof SocketException) {
							
							throw new Exception();
						}
						
						throw new CYTATOUnrecoverableException (e);
					}
				}
			}
			
			@Override
			public String getDTSOutput() {
				
				return this.output;
			}
		};
		
		// The handler gets the DTS cache before run is called.
		handler.setHandled(ServiceContext.getDTSRICache());

		handler.run();
		
		return handler.getDTSOutput();
	}
	
	/**
	 * rowsetsEPR is the locator of the rowset result set made by transformNewObjectsToRowsets.
	 */
	private void updateIndexWithNewObjects (String rowsetsEPR) throws Exception {
				
		FullTextIndexUpdaterServiceHandler handler = new FullTextIndexUpdaterServiceHandler () {
			
			protected void interact (EndpointReferenceType endpoint) throws Exception {
				
				// The factory lookup sits outside the try, so its failures pass on without being
				// turned into an unrecoverable fault.
				FullTextIndexUpdaterFactoryPortType ftpt = getFullTextIndexFactoryPortType (endpoint);
				FullTextIndexUpdaterPortType updaterpt = null;
				try {
					CreateResource createRequest = new CreateResource ();
					createRequest.setMainIndexID (indexID);
					// Each update creates a new updater resource bound to this index ID.
					CreateResourceResponse createResponse = ftpt.createResource (createRequest);
					EndpointReferenceType updaterInstanceEPR = createResponse.getEndpointReference();
					FullTextIndexUpdaterServiceAddressingLocator uloc = new FullTextIndexUpdaterServiceAddressingLocator ();
					updaterpt = uloc.getFullTextIndexUpdaterPortTypePort (updaterInstanceEPR);
				}catch (Exception e) {
					
					if (e.getCause() instanceof SocketException) {
						
						throw new Exception();
					}
					
					logger.error ("Error while creating FullTextIndexUpdater resource.", e);
					throw new CYTATOUnrecoverableException (e);
				}
				
				org.cytato.indexmanagement.fulltextindexupdater.stubs.Process process = new org.cytato.indexmanagement.fulltextindexupdater.stubs.Process ();
				// The rowsets are handed over by result set location, and the updater resource is
				// set to be destroyed once the update is done.
				process.setDestroyAfterUpdate(true);
				process.setResultSetLocation (rowsetsEPR);

				try {
					updaterpt.process (process);
				}catch (Exception e) {
					
					if (e.getCause() instanceof SocketException) {
						
						throw new Exception();
					}
					
					throw new CYTATOUnrecoverableException (e);
				}
				// The log says the update has started, since the process call only passes it the
				// rowset location.
				logger.debug("Started full text index resource update with new objects for collection: " + collectionID [0]);
			}
		};
		
		// The handler gets the updater cache before run is called.
		handler.setHandled (ServiceContext.getFTIUpdaterRICache());
		handler.run ();
	}
	
	/**
	 * Declared final because the anonymous handler below reads it.
	 */
	private void updateIndexWithDeletedObjects (final IODesc[] OIDs) throws Exception {
		
		FullTextIndexUpdaterServiceHandler handler = new FullTextIndexUpdaterServiceHandler () {
			
			protected void interact (EndpointReferenceType endpoint) throws Exception {
				
				FullTextIndexUpdaterFactoryPortType ftpt = getFullTextIndexFactoryPortType (endpoint);
				FullTextIndexUpdaterPortType updaterpt = null;
				try {
					CreateResource createRequest = new CreateResource ();
					createRequest.setMainIndexID (indexID);
					CreateResourceResponse createResponse = ftpt.createResource (createRequest);
					EndpointReferenceType updaterInstanceEPR = createResponse.getEndpointReference();
					FullTextIndexUpdaterServiceAddressingLocator uloc = new FullTextIndexUpdaterServiceAddressingLocator ();
					updaterpt = uloc.getFullTextIndexUpdaterPortTypePort (updaterInstanceEPR);
				}catch (Exception e) {
					
					if (e.getCause() instanceof SocketException) {
						
						throw new Exception();
					}
					
					logger.error ("Error while creating FullTextIndexUpdater resource.", e);
					throw new CYTATOUnrecoverableException (e);
				}
				
				try {
					// The delete request carries getOID values for content and metadata
					// collections alike, one string per descriptor in order.
					String[] content_OIDs = new String[OIDs.length];
					int i = 0;
					for (IODesc io : OIDs) {
						content_OIDs[i] = io.getOID();
						i++;
					}
					DeleteDocuments d = new DeleteDocuments ();
					d.setDocument(content_OIDs);
					updaterpt.deleteDocuments(d);
					
				}catch (Exception e) {
					
					if (e.getCause() instanceof SocketException) {
						
						throw new Exception();
					}
					
					throw new CYTATOUnrecoverableException (e);
				}
				// Logged only after deleteDocuments returns without throwing.
				logger.debug("Started full text index resource update with deleted objects for collection: " + collectionID [0]);
			}
		};
		
		// Deletions use the same updater cache as additions.
		handler.setHandled (ServiceContext.getFTIUpdaterRICache());
		handler.run ();
	}
}
