package org.cytato.common.core.resources;

/**
 * Stand-in for an Information System generic resource: a name and an XML body.
 */
public class GCUBEGenericResource {

	private final String name;
	private final String body;

	public GCUBEGenericResource(String name, String body) {
		this.name = name;
		this.body = body;
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}
}
