/*
 * Keeps a forward index in step with the metadata collection it watches. initialize asks the
 * forward index management resource for the collection IDs and key descriptions, and storeState
 * and loadState persist only the key descriptions. On a modification, added IDs go into a result
 * set, a data transformation service turns them into rowsets, and a newly created forward index
 * updater processes them; deleted IDs become DELETE rowsets sent to another newly created updater.
 * Each remote step runs inside a service handler's interact method, which throws a plain Exception
 * when the cause is a SocketException (marked as a retry in the code's own comments) and
 * CYTATOUnrecoverableException otherwise.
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
import org.cytato.common.searchservice.searchlibrary.resultset.elements.ResultElementGeneric;
import org.cytato.common.searchservice.searchlibrary.rsclient.elements.RSResourceWSRFType;
import org.cytato.common.searchservice.searchlibrary.rswriter.RSXMLWriter;
import org.cytato.datatransformation.datatransformationservice.stubs.ContentType;
import org.cytato.datatransformation.datatransformationservice.stubs.DataTransformationServicePortType;
import org.cytato.datatransformation.datatransformationservice.stubs.Input;
import org.cytato.datatransformation.datatransformationservice.stubs.Output;
import org.cytato.datatransformation.datatransformationservice.stubs.Parameter;
import org.cytato.datatransformation.datatransformationservice.stubs.TransformDataWithTransformationUnit;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.ForwardIndexManagementPortType;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.GetIndexInformation;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.GetIndexInformationResponse;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.KeyDescriptionType;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.service.ForwardIndexManagementServiceAddressingLocator;
import org.cytato.indexmanagement.forwardindexupdater.stubs.CreateResource;
import org.cytato.indexmanagement.forwardindexupdater.stubs.CreateResourceResponse;
import org.cytato.indexmanagement.forwardindexupdater.stubs.ForwardIndexUpdaterFactoryPortType;
import org.cytato.indexmanagement.forwardindexupdater.stubs.ForwardIndexUpdaterPortType;
import org.cytato.indexmanagement.forwardindexupdater.stubs.service.ForwardIndexUpdaterServiceAddressingLocator;
import org.cytato.indexmanagement.incrementalindexupdater.ResourceModificationList;
import org.cytato.indexmanagement.incrementalindexupdater.ServiceContext;
import org.cytato.indexmanagement.incrementalindexupdater.servicehandlers.DTSServiceHandler;
import org.cytato.indexmanagement.incrementalindexupdater.servicehandlers.ForwardIndexUpdaterServiceHandler;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.ForwardIndexingParams;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.TypeOfIndex;

public class ForwardIndexResourceHandler extends MonitoredResourceHandler {
	/**
	 * Key descriptions returned by the management resource's index information; this is the only
	 * field written to and read from the serialized state.
	 */
	private KeyDescriptionType[] keyDescs;

	@Override
	public void initialize(Object params) throws Exception {
		// params must be a ForwardIndexingParams, or the cast throws ClassCastException before any
		// field is set.
		ForwardIndexingParams p = (ForwardIndexingParams) params;
		indexID = p.getIndexID();
		transformationXSLTID = p.getTransformationXSLTID();
		typeOfIndex = TypeOfIndex.INDEX_FORWARD.toString();
		logger.debug("Initializing FullTextIndexResourceHandler, indexID: " + indexID + ", transformationXSLT: " + transformationXSLTID);

      ForwardIndexManagementServiceAddressingLocator fwdIndexManagementInstanceLocator = new ForwardIndexManagementServiceAddressingLocator();
      try {
         // The management resource is found by its service namespace through the inherited
         // findIndexManagerResource.
         ForwardIndexManagementPortType fwdIndexManagementInstance = fwdIndexManagementInstanceLocator
               .getForwardIndexManagementPortTypePort(findIndexManagerResource("http://cytato-system.org/namespaces/indexmanagement/ForwardIndexManagementService"));

         // The port type is wrapped in a proxy that carries the service context's RI scope and
         // uses that context as its security manager.
         fwdIndexManagementInstance = CYTATORemotePortTypeContext.getProxy(fwdIndexManagementInstance, ServiceContext.getContext()
               .getRIScope(), new CYTATOSecurityManager[] { ServiceContext.getContext() });

			// Any failure here, including a null collection ID or key description in the response,
			// is caught below and turned into CYTATORetrySameFault.
			GetIndexInformationResponse info = fwdIndexManagementInstance.getIndexInformation(new GetIndexInformation());
			collectionID = info.getCollectionID().getArray();
			keyDescs = info.getKeyDescription().getArray();
		} catch (Exception e) {
			logger.error("Unable to retrieve index properties from the forward index management resource.", e);
         throw new CYTATORetrySameFault(new String[] { "Unable to retrieve index properties from the forward index management resource." });
		}
	}

	@Override
	protected void loadState(ObjectInputStream ois) throws Exception {
		// Reads exactly one object, so it must match the single writeObject in storeState.
		keyDescs = (KeyDescriptionType[]) ois.readObject();
	}

	@Override
	protected void storeState(ObjectOutputStream oos) throws Exception {
		oos.writeObject(keyDescs);
	}

   @Override
   public MonitoredResource getMonitoredResource() {
      // Only the first collection ID is watched; an empty array throws
      // ArrayIndexOutOfBoundsException.
      return new MonitoredCollection(MonitoredCollection.CollectionType.METADATA_COLLECTION, collectionID[0]);
   }

	@Override
	public void onMonitoredResourceModified(ResourceModificationList modifications) {
		logger.debug("Collection modified, forward index must be updated accordingly.");

		// Additions and deletions are handled separately, and a failure while adding is logged and
		// swallowed, so deletions still run.
		if(modifications.getAddedIDs().size()>0){
			// create the resultSet
			String newMOIDSRS = null;
			try {
				RSXMLWriter writer = RSXMLWriter.getRSXMLWriter();
				for (IODesc newMOID : modifications.getAddedIDs())
					writer.addResults(new ResultElementGeneric(newMOID.getMOID(), collectionID[0], "p"));
				writer.close();
				newMOIDSRS = writer.getRSLocator(new RSResourceWSRFType()).getLocator();
			} catch (Exception e) {
				logger.error("Failed to create ResultSet containing the new MOIDs of the collection.", e);
				// Reset to null so the transformation and update steps below are skipped.
				newMOIDSRS = null;
			}

			// transform the new MOs to rowsets using a GDTS
			String newMORowsetsRS = null;
			if (newMOIDSRS != null)
				try {
					newMORowsetsRS = transformNewObjectsToRowsets(newMOIDSRS);
				} catch (Exception e) {
					logger.error("Failed to transform the new MOs to rowsets.", e);
				}

			// start index update process
			if (newMORowsetsRS != null)
				try {
					updateIndexWithNewMOs(newMORowsetsRS);
				} catch (Exception e) {
					logger.error("Error while updating index resource with new data.", e);
				}
		}

		if(modifications.getDeletedIDs().size()>0)
			try{
				// With a non-empty list, toArray returns an array sized to the list, e.g. 3
				// deleted IDs give a length-3 array.
				updateIndexWithDeletedMOs(modifications.getDeletedIDs().toArray(new IODesc[1]));
			}catch(Exception e){
				logger.error("Error while updating index with deleted MOs.", e);
			}
	}


	/**
	 * Builds one transformation request: the collection is the input, with the ID result set
	 * passed as getElementsRS, and the output is RSXML of type text/xml. The program
	 * "$FwRowset_Transformer", unit "0", receives the configured XSLT ID as its xslt parameter,
	 * and the returned output string is the rowset result set locator.
	 */
	private String transformNewObjectsToRowsets(final String newObjectsRS) throws Exception {
		DTSServiceHandler handler = new DTSServiceHandler() {
			// interact returns nothing, so the result is kept here and read through getDTSOutput
			// after run; it stays null until a call succeeds.
			private String output = null;

			@Override
			protected void interact(EndpointReferenceType endpoint) throws Exception {
				TransformDataWithTransformationUnit request = new TransformDataWithTransformationUnit();
				Input input = new Input();
				input.setInputType("MCollection");
				input.setInputValue(collectionID[0]);
				Input[] inputs = {input};
				input.setInputparameters(new Parameter[]{new Parameter("getElementsRS",newObjectsRS)});
				request.setInputs(inputs);
				Output output = new Output();
				output.setOutputType("RSXML");
				request.setOutput(output);
				ContentType targetContentType = new ContentType();
				targetContentType.setMimeType("text/xml");
				Parameter contentTypeParameter = new Parameter();
				contentTypeParameter.setName("schemaURI");
				contentTypeParameter.setValue("http://fwrowset.xsd");
				Parameter[] contentTypeParameters = {contentTypeParameter};
				targetContentType.setParameters(contentTypeParameters);
				request.setTargetContentType(targetContentType);
				request.setTPID("$FwRowset_Transformer");
				request.setTransformationUnitID("0");
				Parameter xsltParameter = new Parameter();
				xsltParameter.setName("xslt");
				xsltParameter.setValue(transformationXSLTID);
				Parameter[] tProgramUnboundParameters = {xsltParameter};
				request.setTProgramUnboundParameters(tProgramUnboundParameters);
				DataTransformationServicePortType dts = null;
				try{
					// A failed port type lookup is logged and rethrown as a plain Exception, the
					// same form as the socket failure below.
					dts = getDTSPortType(endpoint);
				}catch(Exception e){
					logger.error("Failed to get the gDTS service porttype", e);
					throw new Exception();
				}
				try{
					this.output = dts.transformDataWithTransformationUnit(request).getOutput();
				}catch (Exception e) {
					// Only a SocketException cause yields a plain Exception; every other failure
					// is wrapped as unrecoverable.
					if(e.getCause() instanceof SocketException)
						throw new Exception();
					else
						throw new CYTATOUnrecoverableException(e);
				}
			}

			@Override
			public String getDTSOutput() {
				return output;
			}
		};
		// The handler is given the DTS cache from ServiceContext before run.
		handler.setHandled(ServiceContext.getDTSRICache());
		handler.run();
		// Read only after run has returned, since interact sets the output field.
		return handler.getDTSOutput();
	}

	/**
	 * Creates a new updater resource for indexID through the factory at the handler's endpoint,
	 * then asks it to process the rowsets result set.
	 */
	private void updateIndexWithNewMOs(final String rowsetsEPR) throws Exception {
		ForwardIndexUpdaterServiceHandler handler = new ForwardIndexUpdaterServiceHandler(){
			@Override
			protected void interact(EndpointReferenceType endpoint) throws Exception {
				ForwardIndexUpdaterFactoryPortType fwpt = getForwardIndexFactoryPortType(endpoint);
				ForwardIndexUpdaterPortType updaterpt = null;
				try{
					CreateResource createRequest = new CreateResource();
					createRequest.setMainIndexID(indexID);
					// A new updater resource is created on each call, not reused between updates.
					CreateResourceResponse createResponse = fwpt.createResource(createRequest);
					EndpointReferenceType updaterInstanceEPR = createResponse.getEndpointReference();
					ForwardIndexUpdaterServiceAddressingLocator uloc = new ForwardIndexUpdaterServiceAddressingLocator();
					updaterpt = uloc.getForwardIndexUpdaterPortTypePort(updaterInstanceEPR);
				} catch (Exception e) {
					if(e.getCause() instanceof SocketException) //retry
						throw new Exception();
					else{
						logger.error("Error while creating ForwardIndexUpdater resource.", e);
						throw new CYTATOUnrecoverableException(e);
					}
				}
				try {
					// updaterpt is non-null here because every failure in the block above throws.
					updaterpt.processResultSet(rowsetsEPR);
				} catch (Exception e) {
					if(e.getCause() instanceof SocketException) //retry
						throw new Exception();
					else
						throw new CYTATOUnrecoverableException(e);
				}
				// Logged once processResultSet returns without error.
				logger.debug("Started forward index resource update with new MOs for MC: "+collectionID[0]);
			}
		};
		// Uses the updater cache from ServiceContext, which the deletion path also uses.
		handler.setHandled(ServiceContext.getFWIUpdaterRICache());
		handler.run();
	}

	/**
	 * Follows the same create-then-process sequence as updateIndexWithNewMOs, but builds the
	 * rowsets locally instead of calling the transformation service.
	 */
	private void updateIndexWithDeletedMOs(final IODesc[] OIDs) throws Exception {
		ForwardIndexUpdaterServiceHandler handler = new ForwardIndexUpdaterServiceHandler(){
			@Override
			protected void interact(EndpointReferenceType endpoint) throws Exception {
				ForwardIndexUpdaterFactoryPortType fwpt = getForwardIndexFactoryPortType(endpoint);
				ForwardIndexUpdaterPortType updaterpt = null;
				try{
					CreateResource createRequest = new CreateResource();
					createRequest.setMainIndexID(indexID);
					CreateResourceResponse createResponse = fwpt.createResource(createRequest);
					EndpointReferenceType updaterInstanceEPR = createResponse.getEndpointReference();
					ForwardIndexUpdaterServiceAddressingLocator uloc = new ForwardIndexUpdaterServiceAddressingLocator();
					updaterpt = uloc.getForwardIndexUpdaterPortTypePort(updaterInstanceEPR);
				} catch (Exception e) {
					if(e.getCause() instanceof SocketException) //retry
						throw new Exception();
					else{
						logger.error("Error while creating ForwardIndexUpdater resource.", e);
						throw new CYTATOUnrecoverableException(e);
					}
				}
				String deletionRS = null;
				try {
					RSXMLWriter writer = RSXMLWriter.getRSXMLWriter();
					for(IODesc io : OIDs){
						// Each OID becomes its own DELETE rowset, e.g. OID "a1" gives
						// <ROWSET><DELETE><TUPLE><ID>a1</ID></TUPLE></DELETE></ROWSET>; this path
						// reads getOID while additions read getMOID.
						String rowset = "<ROWSET><DELETE><TUPLE><ID>"+io.getOID()+"</ID></TUPLE></DELETE></ROWSET>";
						// The element ID is the fixed "foo"; the rowset text is carried as the
						// payload.
						writer.addResults(new ResultElementGeneric("foo", collectionID[0], rowset));
					}
					writer.close();
					deletionRS = writer.getRSLocator(new RSResourceWSRFType()).getLocator();
				} catch (Exception e) {
					logger.error("Error creating forward index deletion rowset.", e);
					// A failure building the deletion result set is never treated as a socket
					// failure, so it is always unrecoverable.
					throw new CYTATOUnrecoverableException(e);
				}
				try {
					updaterpt.processResultSet(deletionRS);
				} catch (Exception e) {
					// As with additions, only a SocketException cause yields a plain Exception,
					// and every other failure is wrapped as unrecoverable.
					if(e.getCause() instanceof SocketException) //retry
						throw new Exception();
					else
						throw new CYTATOUnrecoverableException(e);
				}
				// Logged once processResultSet returns without error.
				logger.debug("Started forward index resource update with deleted MOs for MC: "+collectionID[0]);
			}
		};
		// Deletions draw on the same updater cache as additions.
		handler.setHandled(ServiceContext.getFWIUpdaterRICache());
		handler.run();
	}
}
