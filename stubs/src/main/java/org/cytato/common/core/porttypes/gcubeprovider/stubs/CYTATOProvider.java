package org.cytato.common.core.porttypes.gcubeprovider.stubs;

import java.rmi.RemoteException;

import org.oasis.wsrf.lifetime.Destroy;

/**
 * Stand-in for the port of the operations the node provides on every stateful port type:
 * Destroy removes the addressed resource.
 */
public interface CYTATOProvider {

	void destroy(Destroy request) throws RemoteException;
}
