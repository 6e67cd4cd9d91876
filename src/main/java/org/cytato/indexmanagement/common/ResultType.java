package org.cytato.indexmanagement.common;

/**
 * What a forward index lookup returns for each match: the key values, the documents, or both.
 */
public enum ResultType {
	/**
	 * BOTH returns each match's key values and its documents together.
	 */
	KEYS, DATA, BOTH
}
