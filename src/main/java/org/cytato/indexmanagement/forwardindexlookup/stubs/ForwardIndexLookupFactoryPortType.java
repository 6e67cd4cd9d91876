/*
 * Declares the single remote operation that creates lookup resources, declared to throw
 * RemoteException.
 */
package org.cytato.indexmanagement.forwardindexlookup.stubs;

import java.rmi.RemoteException;

/**
 * The ForwardIndexLookup factory port type.
 */
public interface ForwardIndexLookupFactoryPortType {

	CreateResourceResponse createResource(CreateResource request) throws RemoteException;
}
