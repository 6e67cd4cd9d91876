package org.cytato.indexmanagement.resourceregistry;

/**
 * Adaptor to the resource registry of a scope, handed to the query workers.
 */
public class RRadaptor {

	/**
	 * The scope argument is not stored. This constructor keeps no state.
	 */
	public RRadaptor(String scope) {
	}
}
