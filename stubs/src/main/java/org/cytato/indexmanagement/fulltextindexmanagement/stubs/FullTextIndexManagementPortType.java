package org.cytato.indexmanagement.fulltextindexmanagement.stubs;

import java.rmi.RemoteException;

import org.cytato.common.core.types.VOID;

/**
 * Stand-in for the FullTextIndexManagement port type, on the EPR of an index's resource.
 */
public interface FullTextIndexManagementPortType {

	GetIndexInformationResponse getIndexInformation(VOID request) throws RemoteException;
}
