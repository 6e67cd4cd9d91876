package org.cytato.indexmanagement.storagehandling.stubs;

import java.rmi.RemoteException;

import org.cytato.common.core.types.VOID;

/**
 * The port of an index's delta list, served beside its management port type on the same EPR:
 * updaters add deltas; lookups read the list, the delta collection ID and a delta by its position,
 * and connect.
 */
public interface DeltaListManagementPortType {

	/** Lists the delta if the index accepts it; returns whether it was listed. */
	boolean addDeltaFile(DeltaFileInfoType deltaFileInfo) throws RemoteException;

	/**
	 * Every delta listed so far, in list order. A delta's index here is what getDeltaFileInfo
	 * takes and what update notifications carry.
	 */
	DeltaFileInfoType[] getDeltaFileList(VOID request) throws RemoteException;

	DeltaFileInfoType getDeltaFileInfo(int deltaFileIdx) throws RemoteException;

	String getDeltaCollectionID(VOID request) throws RemoteException;

	/** Connects a lookup; returns its connection ID. */
	String connectLookup(VOID request) throws RemoteException;
}
