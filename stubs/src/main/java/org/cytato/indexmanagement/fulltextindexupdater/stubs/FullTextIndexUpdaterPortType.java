package org.cytato.indexmanagement.fulltextindexupdater.stubs;

import java.rmi.RemoteException;

import org.cytato.common.core.types.VOID;

/**
 * Stand-in for the FullTextIndexUpdater port type, on the EPR of an updater resource.
 */
public interface FullTextIndexUpdaterPortType {

	VOID process(Process request) throws RemoteException;

	VOID deleteDocuments(DeleteDocuments request) throws RemoteException;
}
