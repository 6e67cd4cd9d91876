/*
 * Declares what a full-text index builder must offer; every operation except close can throw the
 * checked IndexException, and the field layout comes from a FullTextIndexType given to createIndex
 * or later to setIndexType.
 */
package org.cytato.indexmanagement.common;

import java.io.File;

/**
 * Builds and maintains a full-text index: creation, insertion of rowsets, commits, deletions and
 * merges.
 */
public interface IndexGenerator {

	public void createIndex(String indexName, FullTextIndexType idxType, boolean forceCreate) throws IndexException;

	public void openIndex(String indexName) throws IndexException;

	public void setIndexType(FullTextIndexType idxType) throws IndexException;

	public long getIndexFileSize() throws IndexException;

	public void abort() throws IndexException;

	public void commit() throws IndexException;

	public long getCommittedFileSize() throws IndexException;

	public long getUnCommittedFileSize() throws IndexException;

	public int mergeIndex(File inputIndex) throws IndexException;

	public int mergeDeletionFile(File deletionFile) throws IndexException;

	public void closeIndex() throws IndexException;

	/**
	 * Unlike closeIndex, close declares no checked exception, so callers can invoke it without
	 * handling IndexException, for example during cleanup.
	 */
	public void close();

	public void deleteIndex() throws IndexException;

	public File deleteDocuments(String[] documentIDs) throws IndexException;

	public int deleteDocumentsLocally(String[] documentIDs) throws IndexException;

	public int insertRowSet(String rowsetXML) throws IndexException;
}
