/*
 * Implementations come from GeoIndexManagementFactoryServiceAddressingLocator for a given EPR.
 */
package org.cytato.indexmanagement.geoindexmanagement.stubs;

import java.rmi.RemoteException;

/**
 * The GeoIndexManagement factory port type.
 */
public interface GeoIndexManagementFactoryPortType {

	CreateResourceResponse createResource(CreateResource request) throws RemoteException;
}
