package org.cytato.indexmanagement.common;

import java.util.List;

/**
 * Produces the term statistics of an index as a result set.
 */
public interface IndexStatistics {

	public void openIndex(String baseIndexDir, String indexName) throws IndexException;

	public void updateIndex() throws IndexException;

	/** Returns the locator of a result set holding the index's statistics. */
	public String createStatistics() throws IndexException;

	/** Returns the locator of the statistics of the given sets and this index, merged. */
	public String createMergedStatistics(List<String> RS_EPRs) throws IndexException;

	public void close() throws IndexException;
}
