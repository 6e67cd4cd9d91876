/*
 * None of these requests names an index, so which index a call acts on rests on the EPR the port
 * was resolved for.
 */
package org.cytato.indexmanagement.forwardindexmanagement.stubs;

import java.rmi.RemoteException;

import org.cytato.common.core.types.VOID;

/**
 * The ForwardIndexManagement port type, on the EPR of a resource.
 */
public interface ForwardIndexManagementPortType {

	GetIndexInformationResponse getIndexInformation(GetIndexInformation request) throws RemoteException;

	DestroyPartiallyResponse destroyPartially(DestroyPartially request) throws RemoteException;

	/**
	 * Takes the IDs wrapped in a StringArray and replies with an empty VOID.
	 */
	VOID addCollections(StringArray collectionIDs) throws RemoteException;

	VOID addFields(StringArray fields) throws RemoteException;
}
