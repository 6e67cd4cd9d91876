package org.cytato.indexmanagement.geoindexmanagement.stubs;

import org.apache.axis.message.addressing.EndpointReferenceType;

/**
 * The answer to CreateResource: the new resource's EPR and its index ID.
 */
public class CreateResourceResponse {

	/**
	 * The EPR to give to GeoIndexManagementServiceAddressingLocator to reach the new resource.
	 */
	private EndpointReferenceType endpointReference;
	/**
	 * May differ from the requested ID when the request left it null.
	 */
	private String indexID;

	public EndpointReferenceType getEndpointReference() {
		return endpointReference;
	}

	public void setEndpointReference(EndpointReferenceType endpointReference) {
		this.endpointReference = endpointReference;
	}

	public String getIndexID() {
		return indexID;
	}

	public void setIndexID(String indexID) {
		this.indexID = indexID;
	}
}
