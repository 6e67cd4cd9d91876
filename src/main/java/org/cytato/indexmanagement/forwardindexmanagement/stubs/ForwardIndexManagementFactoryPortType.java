/*
 * Implementations come from ForwardIndexManagementFactoryServiceAddressingLocator, which resolves
 * this interface for an EPR.
 */
package org.cytato.indexmanagement.forwardindexmanagement.stubs;

import java.rmi.RemoteException;

/**
 * The ForwardIndexManagement factory port type.
 */
public interface ForwardIndexManagementFactoryPortType {

	CreateResourceResponse createResource(CreateResource request) throws RemoteException;
}
