/*
 * Carries the endpoint reference that the factory's createResource sets from the new resource's
 * EPR, so the caller can address that lookup.
 */
package org.cytato.indexmanagement.forwardindexlookup.stubs;

import org.apache.axis.message.addressing.EndpointReferenceType;

/**
 * The answer to CreateResource: the new lookup's EPR.
 */
public class CreateResourceResponse {

	private EndpointReferenceType endpointReference;

	public EndpointReferenceType getEndpointReference() {
		return endpointReference;
	}

	public void setEndpointReference(EndpointReferenceType endpointReference) {
		this.endpointReference = endpointReference;
	}
}
