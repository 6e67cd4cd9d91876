package org.cytato.common.core.resources;

/**
 * Stand-in for an Information System generic resource: its XML body.
 */
public class GCUBEGenericResource {

	private final String body;

	public GCUBEGenericResource(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
