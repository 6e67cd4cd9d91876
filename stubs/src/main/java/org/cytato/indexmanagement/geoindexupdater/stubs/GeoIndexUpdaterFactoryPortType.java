package org.cytato.indexmanagement.geoindexupdater.stubs;

import java.rmi.RemoteException;

/**
 * Stand-in for the GeoIndexUpdater factory's port type.
 */
public interface GeoIndexUpdaterFactoryPortType {

	CreateResourceResponse createResource(CreateResource request) throws RemoteException;
}
