/*
 * Each call acts on the resource behind the EPR the port was resolved for; operations without
 * input take a VOID placeholder.
 */
package org.cytato.indexmanagement.geoindexmanagement.stubs;

import java.rmi.RemoteException;

import org.cytato.common.core.types.VOID;

/**
 * The GeoIndexManagement port type, on the EPR of a resource.
 */
public interface GeoIndexManagementPortType {

	GetIndexInformationResponse getIndexInformation(VOID request) throws RemoteException;

	VOID setIndexTypeName(String indexTypeName) throws RemoteException;

	String getIndexTypeName(VOID request) throws RemoteException;

	/**
	 * Takes one ID per call, unlike addCollections on the forward index port, which takes an
	 * array.
	 */
	VOID addCollectionID(String collectionID) throws RemoteException;

	VOID addFields(StringArray fields) throws RemoteException;
}
