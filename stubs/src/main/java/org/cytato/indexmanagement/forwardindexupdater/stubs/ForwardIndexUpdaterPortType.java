package org.cytato.indexmanagement.forwardindexupdater.stubs;

import java.rmi.RemoteException;

import org.cytato.common.core.types.VOID;

/**
 * Stand-in for the ForwardIndexUpdater port type, on the EPR of an updater resource.
 */
public interface ForwardIndexUpdaterPortType {

	VOID processResultSet(String resultSetLocator) throws RemoteException;
}
