package org.cytato.indexmanagement.forwardindexlookup.stubs;

/**
 * What a lookup returns of each match: its key, its document, or both.
 */
public enum ResultType {
	/**
	 * Renaming a constant changes what name() gives and what valueOf() accepts.
	 */
	keysOnly, dataOnly, keysData
}
