package org.cytato.indexmanagement.forwardindexlookup.stubs;

import java.rmi.RemoteException;

/**
 * The ForwardIndexLookup port type: lookups on one key (the bounds G and L are the lower and
 * upper ones), each answering the matches as text; a query, answering the locator of the gRS2
 * result set of the matching documents; the number of entries of a key.
 */
public interface ForwardIndexLookupPortType {

	String getEQ(String keyName, String key, ResultType resultType) throws RemoteException;

	String getGE(String keyName, String key, ResultType resultType) throws RemoteException;

	String getGT(String keyName, String key, ResultType resultType) throws RemoteException;

	String getLE(String keyName, String key, ResultType resultType) throws RemoteException;

	String getLT(String keyName, String key, ResultType resultType) throws RemoteException;

	/**
	 * In the ranged lookups keyG is the lower bound and keyL the upper one.
	 */
	String getGEandLE(String keyName, String keyG, String keyL, ResultType resultType) throws RemoteException;

	String getGTandLE(String keyName, String keyG, String keyL, ResultType resultType) throws RemoteException;

	String getGEandLT(String keyName, String keyG, String keyL, ResultType resultType) throws RemoteException;

	String getGTandLT(String keyName, String keyG, String keyL, ResultType resultType) throws RemoteException;

	String getAll(String keyName, boolean ascending, ResultType resultType) throws RemoteException;

	/**
	 * Answers a locator, not the matches. The caller reads the matching documents from the result
	 * set it names.
	 */
	String query(String query) throws RemoteException;

	/**
	 * The count of entries of one key.
	 */
	int getCount(String keyName) throws RemoteException;
}
