/*
 * Serves requests against the current geo index management resource, which it looks up through the
 * stateful context's home. Each operation calls getResource, then reads or changes the resource.
 * Operations that make changes store the resource afterwards so the change is persisted. Failures
 * become CYTATO faults that carry the cause's message.
 */
package org.cytato.indexmanagement.geoindexmanagement;

import java.rmi.RemoteException;

import org.cytato.common.core.faults.CYTATOFault;
import org.cytato.common.core.faults.CYTATOUnrecoverableFault;
import org.cytato.common.core.types.VOID;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.geoindexmanagement.stubs.GetIndexInformationResponse;
import org.cytato.indexmanagement.geoindexmanagement.stubs.StringArray;

/**
 * API implementation for GeoIndexManagement Service.
 */
public class GeoIndexManagementService {

	static CYTATOLog logger = new CYTATOLog(GeoIndexManagementService.class);

	public GeoIndexManagementService() {

		logger.debug("GeoIndexManagementService constructed");
	}

	/**
	 * Gets the index info.
	 * 
	 * @param request
	 *            request
	 * @return the index info
	 * @throws CYTATOFault
	 *             CYTATOFault
	 */
	public GetIndexInformationResponse getIndexInformation(VOID request)
			throws CYTATOFault {

		// Copies each value from the resource into the response; the collection ID and field
		// arrays are wrapped in StringArray objects.
		try {
			GeoIndexManagementResource resource = getResource();

			GetIndexInformationResponse response = new GetIndexInformationResponse();

			response.setIndexID(resource.getIndexID());
			response.setIndexTypeName(resource.getIndexTypeName());

			StringArray colIdsArray = new StringArray();
			colIdsArray.setArray(resource.getCollectionID());
			response.setCollectionID(colIdsArray);

			StringArray fieldsArray = new StringArray();
			fieldsArray.setArray(resource.getFields());
			response.setFields(fieldsArray);
			
			response.setGeographicalSystem(resource.getGeographicalSystem());
			
			response.setUnitOfMeasurement(resource.getUnitOfMeasurement());
			
			response.setNumberOfDecimals(resource.getNumberOfDecimals());

			return response;

		} catch (RemoteException re) {
			// A RemoteException from any getter ends the call with a fault holding its message.
			throw new CYTATOFault(new String[] { re.getMessage() });
		}
	}

	/**
	 * Sets an index type ID.
	 * 
	 * @param indexTypeID
	 *            indexTypeID
	 * @return empty
	 * @throws CYTATOFault
	 *             CYTATOFault
	 */
	public VOID setIndexTypeName(String indexTypeID) throws CYTATOFault {

		try {

			// Each getResource call repeats the lookup through the home.
			getResource().setIndexTypeName(indexTypeID);

			getResource().store();

		} catch (Exception ie) {

			// Any failure, of either the update or the store, becomes an unrecoverable fault with
			// the cause's message.
			throw new CYTATOUnrecoverableFault(new String[] { ie.getMessage() });
		}
		
		return new VOID();
		
	}

	/**
	 * Gets an index type ID.
	 * 
	 * @param empty empty
	 * @return the index type ID
	 * @throws CYTATOFault
	 *             CYTATOFault
	 */
	public String getIndexTypeName(VOID empty) throws CYTATOFault {
		try {
			return getResource().getIndexTypeName();
		} catch (RemoteException re) {
			throw new CYTATOFault(new String[] { re.getMessage() });
		}
	}

	/**
	 * Adds a collection ID.
	 * 
	 * @param collectionID
	 *            collectionID
	 * @return empty
	 * @throws CYTATOFault
	 *             CYTATOFault
	 */
	public VOID addCollectionID(String collectionID) throws CYTATOFault {
		try {
			// On the resource this also sends a shared state change notification naming the
			// collection ID property and the new value.
			getResource().addCollectionID(collectionID);
			getResource().store();
		} catch (RemoteException re) {
			throw new CYTATOFault(new String[] { re.getMessage() });
		}
		return new VOID();
	}

	/**
	 * Adds fields.
	 * 
	 * @param fields fields
	 * @return empty
	 * @throws CYTATOFault
	 *             CYTATOFault
	 */
	public VOID addFields(StringArray fields) throws CYTATOFault {
		try {
			GeoIndexManagementResource resource = getResource();
			// All given fields are added to the resource before a single store.
			for (String field : fields.getArray())
				resource.addField(field);
			resource.store();
		} catch (RemoteException re) {
			throw new CYTATOFault(new String[] { re.getMessage() });
		}

		return new VOID();
	}

	/**
	 * Finds the resource without an explicit key. Any exception from the lookup becomes a
	 * CYTATOFault with a fixed prefix before its message. The cast assumes the home holds
	 * GeoIndexManagementResource instances.
	 */
	private GeoIndexManagementResource getResource() throws CYTATOFault {
		Object resource = null;
		try {
			resource = StatefulContext.getPortTypeContext().getWSHome().find();
		} catch (Exception e) {
			throw new CYTATOFault(new String[] { "Unable to access resource. "
					+ e.getMessage() });
		}
		return (GeoIndexManagementResource) resource;
	}

}
