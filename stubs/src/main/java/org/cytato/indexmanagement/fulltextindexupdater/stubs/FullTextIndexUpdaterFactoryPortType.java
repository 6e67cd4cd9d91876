package org.cytato.indexmanagement.fulltextindexupdater.stubs;

import java.rmi.RemoteException;

/**
 * Stand-in for the FullTextIndexUpdater factory's port type.
 */
public interface FullTextIndexUpdaterFactoryPortType {

	CreateResourceResponse createResource(CreateResource request) throws RemoteException;
}
