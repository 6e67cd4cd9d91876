package org.cytato.indexmanagement.storagehandling;

import java.io.File;

import org.cytato.indexmanagement.common.IndexException;

/**
 * A local copy of an index that a DeltaFileConsumer keeps in step with its delta list: it merges
 * each downloaded and unzipped delta, and is cleared when the whole index must be rebuilt.
 */
public interface IndexReplicator {

	/**
	 * @param delta the unzipped delta (a folder of rowsets)
	 * @param deltaFileID the delta's ID in storage
	 * @param documentCount the number of documents the delta lists
	 */
	void mergeAddition(File delta, String deltaFileID, int documentCount) throws IndexException;

	/**
	 * Same arguments as mergeAddition, for a delta whose rowsets delete documents.
	 */
	void mergeDeletion(File delta, String deltaFileID, int documentCount) throws IndexException;

	/** Empties the local index, so that it can be rebuilt from the first delta. */
	void clearIndex() throws IndexException;
}
