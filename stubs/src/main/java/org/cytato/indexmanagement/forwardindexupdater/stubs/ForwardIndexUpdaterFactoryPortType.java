package org.cytato.indexmanagement.forwardindexupdater.stubs;

import java.rmi.RemoteException;

/**
 * Stand-in for the ForwardIndexUpdater factory's port type.
 */
public interface ForwardIndexUpdaterFactoryPortType {

	CreateResourceResponse createResource(CreateResource request) throws RemoteException;
}
