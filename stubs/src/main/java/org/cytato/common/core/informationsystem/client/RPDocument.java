package org.cytato.common.core.informationsystem.client;

import org.apache.axis.message.addressing.EndpointReferenceType;

/**
 * Stand-in for a resource-properties document the Information System returns for a live
 * WS-resource: here the resource's endpoint.
 */
public class RPDocument {

	private final EndpointReferenceType endpoint;

	public RPDocument(EndpointReferenceType endpoint) {
		this.endpoint = endpoint;
	}

	public EndpointReferenceType getEndpoint() {
		return endpoint;
	}
}
