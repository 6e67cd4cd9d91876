/*
 * Keeps a geo index in step with the metadata collection it was built from. initialize reads the
 * indexing parameters and asks the geo index management resource for the collection ID and index
 * type name, and getMonitoredResource turns that collection ID into a metadata-collection monitor.
 * When the monitor reports added objects, onMonitoredResourceModified runs three stages in order:
 * it writes the new MOIDs to a result set, has the data transformation service turn them into geo
 * rowsets, then creates a geo index updater resource that processes those rowsets. Each stage runs
 * only if the previous one produced a locator, and failures are logged rather than thrown.
 * storeState and loadState persist the two fields declared here, in a fixed order.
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
import org.cytato.datatransformation.datatransformationservice.stubs.TransformDataWithTransformationUnit;
import org.cytato.indexmanagement.geoindexmanagement.stubs.GeoIndexManagementPortType;
import org.cytato.indexmanagement.geoindexmanagement.stubs.GetIndexInformationResponse;
import org.cytato.indexmanagement.geoindexmanagement.stubs.service.GeoIndexManagementServiceAddressingLocator;
import org.cytato.indexmanagement.geoindexupdater.stubs.CreateResource;
import org.cytato.indexmanagement.geoindexupdater.stubs.CreateResourceResponse;
import org.cytato.indexmanagement.geoindexupdater.stubs.GeoIndexUpdaterFactoryPortType;
import org.cytato.indexmanagement.geoindexupdater.stubs.GeoIndexUpdaterPortType;
import org.cytato.indexmanagement.geoindexupdater.stubs.service.GeoIndexUpdaterServiceAddressingLocator;
import org.cytato.indexmanagement.incrementalindexupdater.ResourceModificationList;
import org.cytato.indexmanagement.incrementalindexupdater.ServiceContext;
import org.cytato.indexmanagement.incrementalindexupdater.servicehandlers.DTSServiceHandler;
import org.cytato.indexmanagement.incrementalindexupdater.servicehandlers.GeoIndexUpdaterServiceHandler;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.GeoIndexingParams;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.TypeOfIndex;

public class GeoIndexResourceHandler extends MonitoredResourceHandler {

	/**
	 * Optional source-to-ES XSLT ID. When it is null, transformNewObjectsToRowsets uses the
	 * single-step geo rowset program instead of the composite one.
	 */
	private String sourceToESXSLTID;
	/**
	 * Index type name taken from the index management response in initialize, or restored by
	 * loadState. It is sent to the transformation as the "indexType" parameter.
	 */
	private String indexTypeID;
	
	/**
	 * Fields stay unset until initialize or loadState fills them.
	 */
	public GeoIndexResourceHandler(){}
	
	/**
	 * The cast of params sits outside the try, so a wrong parameter type fails with a
	 * ClassCastException rather than the retry fault. typeOfIndex, transformationXSLTID, indexID,
	 * collectionID and logger are not declared in this class, so they come from the superclass.
	 */
	@Override
	public void initialize(Object params) throws Exception {
		GeoIndexingParams p = (GeoIndexingParams)params;
		this.typeOfIndex = TypeOfIndex.INDEX_GEO.toString();
		this.transformationXSLTID = p.getEsToGeoXSLTID(); 
		this.sourceToESXSLTID = p.getSourceToEsXSLTID();
		this.indexID = p.getIndexID();
		
		logger.debug("Initializing FullTextIndexResourceHandler, indexID: " + this.indexID + ", transformationXSLT: " + this.transformationXSLTID + ", sourceToESXSLT: " + this.sourceToESXSLTID);
		
		GeoIndexManagementServiceAddressingLocator geoIndexManagementInstanceLocator = new GeoIndexManagementServiceAddressingLocator();
		
		try{
						
			// The management port is located through the endpoint that findIndexManagerResource
			// returns for the geo index management service namespace.
			GeoIndexManagementPortType geoIndexManagementInstance = geoIndexManagementInstanceLocator.getGeoIndexManagementPortTypePort(findIndexManagerResource("http://cytato-system.org/namespaces/indexmanagement/GeoIndexManagementService"));
			
			// Wraps the port in a proxy carrying the service's RI scope and its security manager,
			// so the remote call below runs in that scope.
			geoIndexManagementInstance =
				CYTATORemotePortTypeContext.getProxy(
					geoIndexManagementInstance,
					ServiceContext.getContext().getRIScope(),
					new CYTATOSecurityManager[] {ServiceContext.getContext()}
			 );
			
			GetIndexInformationResponse info = geoIndexManagementInstance.getIndexInformation(new VOID());
			// Later code uses only element 0 of this array as the monitored collection ID.
			this.collectionID = info.getCollectionID().getArray();
			indexTypeID = info.getIndexTypeName();
		}catch (Exception e) {
			// Any failure here, including an empty or null response, is reported as
			// CYTATORetrySameFault. That fault type marks the same call as worth repeating.
			logger.error("Unable to retrieve index properties from the geo index management resource.", e);
			throw new CYTATORetrySameFault(new String[]{"Unable to retrieve index properties from the geo index management resource."});
		}
	}
	
	@Override
	protected void loadState(ObjectInputStream ois) throws Exception {
		// Reads must follow the same order and count as the writes in storeState, or each field
		// gets the other's value.
		this.sourceToESXSLTID = (String) ois.readObject();
		this.indexTypeID = (String) ois.readObject();
		
	}

	@Override
	protected void storeState(ObjectOutputStream oos) throws Exception {
		oos.writeObject(this.sourceToESXSLTID);
		oos.writeObject(this.indexTypeID);
	}

	/**
	 * Needs collectionID set, by initialize or inherited state, with at least one element. A null
	 * or empty array throws here.
	 */
	@Override
	public MonitoredResource getMonitoredResource() {
		return new MonitoredCollection(MonitoredCollection.CollectionType.METADATA_COLLECTION, this.collectionID[0]);
	}

	/**
	 * Only added IDs are handled. An update with deletions alone does nothing.
	 */
	@Override
	public void onMonitoredResourceModified(ResourceModificationList modifications) {
		logger.debug("Collection modified, geo index must be updated accordingly.");
		
		
		//Assuming that no existing MO has been deleted..
		if(modifications.getAddedIDs().size() > 0){
			
			// A null locator marks a failed stage, and the next stage checks it before it runs.
			String newMOIDSRS = null;
			try {
				//Create result set with only the new MOIDs
				RSXMLWriter writer = RSXMLWriter.getRSXMLWriter();
				for(IODesc newMOID: modifications.getAddedIDs()){
					// Each added object becomes one result element keyed by its MOID and tagged
					// with the monitored collection ID.
					writer.addResults(new ResultElementGeneric(newMOID.getMOID(), this.collectionID[0] ,"p"));
				}
				writer.close();
				
				// This locator string reaches the transformation as the "getElementsRS" input
				// parameter.
				newMOIDSRS = writer.getRSLocator(new RSResourceWSRFType()).getLocator();

			} catch (Exception e) {
				logger.error("Failed to create ResultSet containing the new MOIDs of the collection.", e);
				newMOIDSRS = null;
			}
			
			String newMORowsetsRS = null;
			
			//If result set with new MOIDs has been created successfully
			if(newMOIDSRS != null){
				
				try {
					// The result can still be null if the service returned no output, and then the
					// index update below is skipped.
					newMORowsetsRS = transformNewObjectsToRowsets(newMOIDSRS);
				} catch (Exception e) {
					logger.error("Failed to transform the new MOs to rowsets.", e);
				}
			}
			
			//If the new objects have been transformed to rowsets successfully
			if(newMORowsetsRS != null){
				try {
					// Receives the rowset result-set locator produced by the transformation.
					updateIndexWithNewMOs(newMORowsetsRS);
				} catch (Exception e) {
					logger.error("Error while updating index resource with new data.", e);
				}
			}
		}
		
	}

	/**
	 * Transforms the objects of the given result set to rowsets using the gDTS.
	 * @param newObjectsRS Locator of the result set containing the new MOIDs
	 * @return Locator of the result set containing the rowsets.  
	 */
	private String transformNewObjectsToRowsets(String newObjectsRS) throws Exception{
		// run(), inherited from DTSServiceHandler, calls interact with a service endpoint.
		// interact stores the service's output in the output field so getDTSOutput can return it
		// after run() finishes. A failure inside run() propagates to the caller, which logs it.
		DTSServiceHandler handler = new DTSServiceHandler(){
			
			private String output = null;
			
			@Override
			protected void interact(EndpointReferenceType endpoint) throws Exception {
				// The request asks for the monitored collection, limited to the objects in the
				// given result set, as RSXML output whose target content is text/xml with a
				// schemaURI parameter.
				TransformDataWithTransformationUnit request = new TransformDataWithTransformationUnit();
				
				Input input = new Input();
				input.setInputType("MCollection");
				input.setInputValue(GeoIndexResourceHandler.this.collectionID[0]);
				Input[] inputs = {input};
				
				// The parameter is set after input has been put in the array. The array holds the
				// same object, so the request still sees it.
				input.setInputparameters(new Parameter[]{new Parameter("getElementsRS", newObjectsRS)});
				
				request.setInputs(inputs);
				
				Output output = new Output();
				output.setOutputType("RSXML");
				request.setOutput(output);
				
				ContentType targetContentType = new ContentType();
				targetContentType.setMimeType("text/xml");
				Parameter contentTypeParameter = new Parameter();
				contentTypeParameter.setName("schemaURI");
				contentTypeParameter.setValue("http://georowset.xsd");
				Parameter[] contentTypeParameters = {contentTypeParameter};
				targetContentType.setParameters(contentTypeParameters);
				
				request.setTargetContentType(targetContentType);
				request.setTransformationUnitID("0");
				
				//If no source to Elastic Search transformation has been defined
				if(GeoIndexResourceHandler.this.sourceToESXSLTID == null){
					request.setTPID("$GeoRowset_Transformer");
					
					Parameter geoxsltParameter = new Parameter();
					geoxsltParameter.setName("geoxslt");
					geoxsltParameter.setValue(GeoIndexResourceHandler.this.transformationXSLTID);
					
					Parameter indexTypeParameter = new Parameter();
					indexTypeParameter.setName("indexType");
					indexTypeParameter.setValue(GeoIndexResourceHandler.this.indexTypeID); 
					
					request.setTProgramUnboundParameters(new Parameter[]{geoxsltParameter, indexTypeParameter});
				}else{
					request.setTPID("$XSLT_GeoRowset_Composite_Transformer");
					
					Parameter xsltParameter = new Parameter();
					xsltParameter.setName("xslt");
					xsltParameter.setValue(GeoIndexResourceHandler.this.sourceToESXSLTID);
					
					Parameter geoxsltParameter = new Parameter();
					geoxsltParameter.setName("geoxslt");
					geoxsltParameter.setValue(GeoIndexResourceHandler.this.transformationXSLTID);
					
					Parameter indexTypeParameter = new Parameter();
					indexTypeParameter.setName("indexType");
					indexTypeParameter.setValue(GeoIndexResourceHandler.this.indexTypeID); 
										
					request.setTProgramUnboundParameters(new Parameter[]{xsltParameter, geoxsltParameter, indexTypeParameter});
				}
				
				DataTransformationServicePortType dts = null;
				try{
					// Failing to obtain the port raises the same plain Exception that the socket
					// case below uses.
					dts = getDTSPortType(endpoint); 
				}catch (Exception e) {
					logger.error("Failed to get the gDTS service porttype", e);
					throw new Exception();
				}
				
				try{
					this.output =  dts.transformDataWithTransformationUnit(request).getOutput();
				}catch (Exception e) {
					// Socket failures become a plain Exception and every other failure becomes
					// CYTATOUnrecoverableException. This keeps a network error distinguishable from
					// a fatal one for the handler's run().
					if(e.getCause() instanceof SocketException)
						throw new Exception();
					else 
						throw new CYTATOUnrecoverableException(e);
				}
			}
			
			public String getDTSOutput(){
				return this.output;
			}
		};
		// The DTS instance cache from ServiceContext is handed to the handler before run().
		handler.setHandled(ServiceContext.getDTSRICache());
		
		handler.run();
		return handler.getDTSOutput();
	}
	
	/**
	 * rowsetsEPR is the rowset result-set locator string from transformNewObjectsToRowsets.
	 */
	private void updateIndexWithNewMOs(final String rowsetsEPR) throws Exception{
		GeoIndexUpdaterServiceHandler handler = new GeoIndexUpdaterServiceHandler(){

			@Override
			protected void interact(EndpointReferenceType endpoint)	throws Exception {
				
				// This call is outside the try below, so its exceptions propagate unchanged
				// instead of being classified.
				GeoIndexUpdaterFactoryPortType gpt =  getGeoIndexFactoryPortType(endpoint);
				GeoIndexUpdaterPortType updaterpt = null;
				try{
					CreateResource createRequest = new CreateResource();
					createRequest.setMainIndexID(GeoIndexResourceHandler.this.indexID);
					// A fresh updater resource is created for this index's main index ID on every
					// call.
					CreateResourceResponse createResponse = gpt.createResource(createRequest);
					EndpointReferenceType updaterInstanceEPR = createResponse.getEndpointReference();
					
					GeoIndexUpdaterServiceAddressingLocator uloc = new GeoIndexUpdaterServiceAddressingLocator();
					updaterpt = uloc.getGeoIndexUpdaterPortTypePort(updaterInstanceEPR); 
					
				}catch (Exception e) {
					// The socket case is rethrown before the log line, so only non-socket creation
					// failures are logged here.
					if(e.getCause() instanceof SocketException)
						throw new Exception();
					logger.error("Error while creating GeoIndexUpdater resource.", e);
					throw new CYTATOUnrecoverableException(e);
				}
				
				try{
					org.cytato.indexmanagement.geoindexupdater.stubs.Process request = new org.cytato.indexmanagement.geoindexupdater.stubs.Process();
					// The updater is asked to destroy itself once the update is done, which
					// matches creating a new resource for each batch.
					request.setDestroyAfterUpdate(true);
					request.setResultSetLocation(rowsetsEPR);
					
					// Failures are classified the same way as in resource creation: a socket cause
					// becomes a plain Exception, anything else becomes
					// CYTATOUnrecoverableException.
					updaterpt.process(request);
				}catch (Exception e) {
					if(e.getCause() instanceof SocketException)
						throw new Exception();
					else
						throw new CYTATOUnrecoverableException(e);
				}
				
				logger.debug("Started geo index resource update with new MOs for MC: " + GeoIndexResourceHandler.this.collectionID[0]);
				
			}
		};
		// Same pattern as the transformation: the updater RI cache is supplied before run()
		// invokes interact.
		handler.setHandled(ServiceContext.getGeoIUpdaterRICache());
		
		handler.run();
	}
}
