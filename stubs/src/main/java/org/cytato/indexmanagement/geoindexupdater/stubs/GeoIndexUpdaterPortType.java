package org.cytato.indexmanagement.geoindexupdater.stubs;

import java.rmi.RemoteException;

import org.cytato.common.core.types.VOID;

/**
 * Stand-in for the GeoIndexUpdater port type, on the EPR of an updater resource.
 */
public interface GeoIndexUpdaterPortType {

	VOID process(Process request) throws RemoteException;
}
