package org.cytato.indexmanagement.incrementalindexupdater.stubs;

/**
 * The types of the indexes the service keeps up to date; a stored handler starts with its type's name.
 */
public enum TypeOfIndex {
	/**
	 * A stored handler's name begins with one of these constants, so renaming a constant changes
	 * those prefixes.
	 */
	INDEX_FORWARD, INDEX_FULLTEXT, INDEX_GEO
}
