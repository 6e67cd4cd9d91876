package org.cytato.contentmanager.storageclient.wrapper;

/**
 * Stand-in for the access kinds of the storage: SHARED files are shared by every owner of the
 * service that keeps them.
 */
public enum AccessType {
	SHARED
}
