package org.cytato.indexmanagement.incrementalindexupdater.stubs;

import java.rmi.RemoteException;

import org.cytato.common.core.types.VOID;

/**
 * The IncrementalIndexUpdater port type: one operation per type of index to watch, and one to stop
 * watching an index.
 */
public interface IncrementalIndexUpdaterPortType {

	VOID monitorForwardIndex(ForwardIndexingParams params) throws RemoteException;

	VOID monitorFullTextIndex(FullTextIndexingParams params) throws RemoteException;

	VOID monitorGeoIndex(GeoIndexingParams params) throws RemoteException;

	/**
	 * Only the index ID is passed, so one ID names a watched index whatever its type.
	 */
	VOID stopMonitoring(String indexID) throws RemoteException;
}
