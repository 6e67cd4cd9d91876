package org.cytato.indexmanagement.forwardindexupdater.stubs;

import org.apache.axis.message.addressing.EndpointReferenceType;

/**
 * Stand-in for the ForwardIndexUpdater factory's answer: the EPR of the new updater resource.
 */
public class CreateResourceResponse {

	private final EndpointReferenceType endpointReference;

	public CreateResourceResponse(EndpointReferenceType endpointReference) {
		this.endpointReference = endpointReference;
	}

	public EndpointReferenceType getEndpointReference() {
		return endpointReference;
	}
}
