package org.cytato.indexmanagement.geoindexmanagement;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.cytato.common.core.state.GCUBEWSResourceKey;
import org.cytato.common.core.utils.logging.CYTATOLog;
import org.cytato.indexmanagement.common.IndexException;
import org.cytato.indexmanagement.common.IndexManagementWSResource;
import org.cytato.indexmanagement.geoindexmanagement.stubs.RPChangeType;
import org.cytato.indexmanagement.geoindexmanagement.stubs.SharedStateChangeNotificationMessageType;
import org.cytato.indexmanagement.geoindexmanagement.stubs.SharedStateChangeNotificationMessageWrapperType;
import org.cytato.indexmanagement.storagehandling.DeltaListManagementHandler;
import org.cytato.indexmanagement.storagehandling.DeltaListManager;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaFileInfoType;
import org.globus.wsrf.ResourceException;

/**
 * This class represents the GeoIndexManagement Resource.
 */
public class GeoIndexManagementResource extends IndexManagementWSResource
		implements DeltaListManager {

	/**
	 * The name of the GeographicalSystem resource property.
	 */
	public static final String RP_GEOGRAPHICAL_SYSTEM = "GeographicalSystem";
	
	/**
	 * The name of the UnitOfMeasurement resource property.
	 */
	public static final String RP_UNIT_OF_MEASUREMENT = "UnitOfMeasurement";
	
	/**
	 * The name of the NumberOfDecimals resource property.
	 */
	public static final String RP_NUMBER_OF_DECIMALS = "NumberOfDecimals";
	
	/**
	 * initialise creates these properties. onLoad creates the same three.
	 */
	protected static String[] RPNames = new String[] { 
		RP_GEOGRAPHICAL_SYSTEM,
		RP_UNIT_OF_MEASUREMENT,
		RP_NUMBER_OF_DECIMALS
	};
	
	static CYTATOLog logger = new CYTATOLog(GeoIndexManagementResource.class);

	private DeltaListManagementHandler managementHandler;

	/**
	 * These are the resource arguments: key, index ID, index type ID,
	 * collection ID list, geographical system, unit of measurement and
	 * number of decimals.
	 * 
	 * @param args
	 *            args
	 * @throws Exception
	 *             Exception
	 */
	public void initialise(Object... args) throws Exception {

		// Stays true if initialisation throws, because it is cleared only at the end of the try
		// block.
		setIsInitializing(true);

		GCUBEWSResourceKey key = (GCUBEWSResourceKey) args[0];

		// With no index ID given, the index ID becomes the key value, the same UUID that names the
		// resource.
		if (args[1] == null)
			args[1] = key.getValue().toString();

		super.initialise(StatefulContext.getPortTypeContext().getNamespace(), (String) args[1], (String) args[2],
				(String[]) args[3]);

		try {
			// The properties must exist before the setters run, because each setter gets its
			// property and clears it.
			for (String rpName : RPNames)
				createProperty(rpName);			
			
			setGeographicalSystem((String) args[4]);
			
			setUnitOfMeasurement((String) args[5]);
			
			setNumberOfDecimals((Integer) args[6]);

			// The handler's name comes from the index ID. For example, index ID "abc" gives
			// "state_geo_abc".
			managementHandler = new DeltaListManagementHandler(this,
					"state_geo_" + args[1]);

			setIsInitializing(false);
		} catch (Exception e) {

			logger.error("Error during resource initialization.", e);

			throw new ResourceException(e);
		}
	}

	/**
	 * Called before storing the resource: stores the geographical system, the
	 * unit of measurement, the number of decimals and the state of the
	 * DeltaListManagementHandler.
	 * 
	 * @param oos
	 *            oos
	 * @throws Exception
	 *             Exception
	 */
	@Override
	public void onStore(ObjectOutputStream oos) throws Exception {

		// The write order must mirror onLoad's read order: parent state, geographical system,
		// unit, decimals, then handler state. Reordering breaks loading of stored resources.
		super.onStore(oos);
	
		// get(0) relies on the setters keeping exactly one value per property.
		oos.writeObject(getResourcePropertySet().get(RP_GEOGRAPHICAL_SYSTEM).get(0));
		
		oos.writeObject(getResourcePropertySet().get(RP_UNIT_OF_MEASUREMENT).get(0));
		
		oos.writeObject(getResourcePropertySet().get(RP_NUMBER_OF_DECIMALS).get(0));

		managementHandler.storeState(oos);

	}

	/**
	 * Called before loading the resource: loads the geographical system, the
	 * unit of measurement and the number of decimals from the store, and
	 * restores the state of the DeltaListManagementHandler.
	 * 
	 * @param ois
	 *            ois
	 * @param firstLoad
	 *            firstLoad
	 * @throws Exception
	 *             Exception
	 */
	@Override
	public void onLoad(ObjectInputStream ois, boolean firstLoad)
			throws Exception {

		setIsInitializing(true);
		
		// The parent consumes its part of the stream first, as in onStore.
		super.onLoad(ois, firstLoad);

		
		// As in initialise, the properties are recreated before the setters can fill them.
		createProperty(RP_GEOGRAPHICAL_SYSTEM);
		
		createProperty(RP_UNIT_OF_MEASUREMENT);
		
		createProperty(RP_NUMBER_OF_DECIMALS);
		
		
		setGeographicalSystem((String) ois.readObject());
		
		setUnitOfMeasurement((String) ois.readObject());
		
		setNumberOfDecimals((Integer) ois.readObject());
		

		// Built empty. loadState then restores the handler's state from the stream and binds it to
		// this resource.
		managementHandler = new DeltaListManagementHandler();
		
		managementHandler.loadState(ois, firstLoad, this);

		setIsInitializing(false);
		
	}

	/**
	 * Returns the geographical system of the index.
	 * @return the geographical system of the index
	 */
	public String getGeographicalSystem() {
		
		return (String) getResourcePropertySet().get(RP_GEOGRAPHICAL_SYSTEM).get(0);
		
	}
	
	/**
	 * Returns the unit of measurement for coordinates.
	 * @return the unit of measurement for coordinates
	 */
	public String getUnitOfMeasurement() {
		
		return (String) getResourcePropertySet().get(RP_UNIT_OF_MEASUREMENT).get(0);
		
	}
	
	/**
	 * Returns the number of decimals to be used in the normalized version of the coordinates.
	 * @return the number of decimals to be used in the normalized version of the coordinates
	 */
	public Integer getNumberOfDecimals() {
		
		return (Integer) getResourcePropertySet().get(RP_NUMBER_OF_DECIMALS).get(0);
		
	}
	
	/**
	 * Adds a collection ID and sends a SharedStateChange notification
	 * describing the change.
	 * 
	 * @param collectionID collectionID
	 */
	@Override
	public void addCollectionID(String collectionID) {

		// The notification is sent after the parent has added the ID and names only the new ID.
		super.addCollectionID(collectionID);
		
		RPChangeType[] changes = new RPChangeType[1];
		changes[0] = new RPChangeType(
				getResourcePropertySet().get(RP_COLLECTION_ID).
										getMetaData().getName(), collectionID);		
		for (RPChangeType change : changes) {
			logger.debug("Adding RP change to notification message: "
					+ change.getRPName() + " = " + change.getNewValue());
		}
		SharedStateChangeNotificationMessageType message = new SharedStateChangeNotificationMessageType();
		message.setChangedRPs(changes);
		SharedStateChangeNotificationMessageWrapperType wrapper = 
									new SharedStateChangeNotificationMessageWrapperType(
												message);
		sendSharedStateChangeNotification(wrapper);

	}
	
	/**
	 * Sets the (logical) geographical system for coordinates.
	 * 
	 * @param geographicalSystem the /logical/ geographical system for coordinates
	 */
	public synchronized void setGeographicalSystem(String geographicalSystem) {
		
		// Clearing before adding keeps a single value, the one the getters read through get(0).
		getResourcePropertySet().get(RP_GEOGRAPHICAL_SYSTEM).clear();
		
		getResourcePropertySet().get(RP_GEOGRAPHICAL_SYSTEM).add(geographicalSystem);
		
	}
	
	/**
	 * Sets the unit of measurement for coordinates.
	 * 
	 * @param unitOfMeasurement the unit of measurement for coordinates
	 */
	public synchronized void setUnitOfMeasurement(String unitOfMeasurement) {
		
		getResourcePropertySet().get(RP_UNIT_OF_MEASUREMENT).clear();
		
		getResourcePropertySet().get(RP_UNIT_OF_MEASUREMENT).add(unitOfMeasurement);
		
	}
	
	/**
	 * Sets the number of decimals to be used in the normalized version of the coordinates.
	 * 
	 * @param numberOfDecimals the number of decimals to be used in the normalized version of the coordinates
	 */
	public synchronized void setNumberOfDecimals(Integer numberOfDecimals) {
		
		getResourcePropertySet().get(RP_NUMBER_OF_DECIMALS).clear();
		
		getResourcePropertySet().get(RP_NUMBER_OF_DECIMALS).add(numberOfDecimals);
		
	}
		
	/**
	 * Get the index manager handler.
	 * 
	 * @return the index manager handler
	 */
	public DeltaListManagementHandler getIndexManagerHandler() {
		return managementHandler;
	}

	/**
	 * Invoked when the resource is removed.
	 */
	@Override
	public void onResourceRemoval() {
		// Failures are logged, not rethrown. If the parent's removal throws, the handler is not
		// closed.
		try {
			super.onResourceRemoval();
			managementHandler.close();
		} catch (Exception e) {
			logger.error("Failed to remove index management resource.", e);
		}
	}

	/**
	 * Defines whether a delta is valid.
	 * 
	 * @param delta delta
	 * @return true if the delta is valid; false otherwise.
	 * @throws IndexException IndexException
	 */
	public boolean isDeltaValid(DeltaFileInfoType delta) throws IndexException {
		// Every delta is accepted.
		return true;
	}

}
