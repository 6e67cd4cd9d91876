package org.cytato.indexmanagement.resourceregistry;

/**
 * Adaptor to the resource registry of a scope, handed to the query workers.
 */
public class RRadaptor {

	private final String scope;

	public RRadaptor(String scope) {
		this.scope = scope;
	}

	@Override
	public String toString() {
		return "RRadaptor(" + scope + ")";
	}
}
