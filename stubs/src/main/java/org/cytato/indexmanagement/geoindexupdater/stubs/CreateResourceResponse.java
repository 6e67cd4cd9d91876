package org.cytato.indexmanagement.geoindexupdater.stubs;

import org.apache.axis.message.addressing.EndpointReferenceType;

/**
 * Stand-in for the GeoIndexUpdater factory's answer: the EPR of the new updater resource.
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
