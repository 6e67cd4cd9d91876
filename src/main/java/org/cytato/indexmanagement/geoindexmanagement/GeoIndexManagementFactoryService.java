/*
 * Creates one geo index management resource per request and replies with its endpoint reference
 * and index ID. createResource reads the request fields and makes a new key from a UUID through
 * the stateful port-type context. It passes the key and fields to the home's create, stores the
 * new resource, and then builds the response. Any exception is logged and rethrown as an
 * unrecoverable fault.
 */
package org.cytato.indexmanagement.geoindexmanagement;

import org.apache.axis.components.uuid.UUIDGen;
import org.apache.axis.components.uuid.UUIDGenFactory;
import org.cytato.common.core.contexts.CYTATOServiceContext;
import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.faults.CYTATOFault;
import org.cytato.common.core.faults.CYTATOUnrecoverableFault;
import org.cytato.common.core.porttypes.CYTATOPortType;
import org.cytato.common.core.state.GCUBEWSResource;
import org.cytato.common.core.state.GCUBEWSResourceKey;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.geoindexmanagement.stubs.CreateResource;
import org.cytato.indexmanagement.geoindexmanagement.stubs.CreateResourceResponse;

/**
 * Factory portType for the GeoIndexManagement service.
 */
public class GeoIndexManagementFactoryService extends CYTATOPortType {

	private static CYTATOLog logger = new CYTATOLog(
			GeoIndexManagementFactoryService.class);
	private static final UUIDGen uuidGen = UUIDGenFactory.getUUIDGen();

	public GeoIndexManagementFactoryService() throws CYTATOFault {
		super();
	}

	/**
	 * Creates a new GeoIndexManagement resource.
	 * 
	 * @param request
	 *            request
	 * @return response
	 * @throws CYTATOFault
	 *             CYTATOFault
	 */
	public CreateResourceResponse createResource(CreateResource request)
			throws CYTATOFault {

		String indexID = request.getIndexID();
		// Concatenating with an empty string means a missing value becomes the text "null" instead
		// of staying null; indexID is passed unchanged, and the resource's initialise replaces a
		// null index ID with the key's value.
		String indexTypeID = request.getIndexTypeID() + "";
		String[] collectionID = request.getCollectionID();
		String geographicalSystem = request.getGeographicalSystem() + "";
		String unitOfMeasurement = request.getUnitOfMeasurement() + "";
		Integer numberOfDecimals = request.getNumberOfDecimals();

		CreateResourceResponse response = new CreateResourceResponse();

		try {
			CYTATOStatefulPortTypeContext ptcxt = StatefulContext.getPortTypeContext();
			// A fresh UUID per call gives each created resource a distinct key.
			GCUBEWSResourceKey key = ptcxt.makeKey(uuidGen.nextUUID());
			// The argument order must match the positions GeoIndexManagementResource.initialise
			// reads: key, index ID, index type ID, collection IDs, geographical system, unit of
			// measurement, number of decimals.
			GCUBEWSResource geoIndexResource = ptcxt
					.getWSHome()
					.create(
							key,
							new Object[] { key, indexID, indexTypeID,
									collectionID, geographicalSystem,
									unitOfMeasurement, numberOfDecimals });

			// Persists the new resource before its reference is returned.
			geoIndexResource.store();

			response.setEndpointReference(geoIndexResource.getEPR());
			// The cast holds because the home creates GeoIndexManagementResource instances, whose
			// getIndexID gives the final ID, possibly the key value.
			response
					.setIndexID(((GeoIndexManagementResource) geoIndexResource).getIndexID());

			logger.info("GeoIndex (Management Resource) created. Returning "
					+ "indexID: " + response.getIndexID() + ", epr:\n"
					+ response.getEndpointReference());

			return response;

		} catch (Exception e) {
			logger.error("Error in createResource", e);
			// The fault carries only a fixed message; the cause is visible only in the log entry
			// above.
			throw new CYTATOUnrecoverableFault(
					new String[] { "*** In GeoIndexManagementFactoryService.createResource *** " });
		}
	}

	/**
	 * get ServiceContext
	 * 
	 * @return ServiceContext
	 */
	protected CYTATOServiceContext getServiceContext() {
		return ServiceContext.getContext();
	}

}
