package org.cytato.indexmanagement.storagehandling.stubs;

import java.io.Serializable;

import org.apache.axis.message.addressing.EndpointReferenceType;

/**
 * The notification that a delta list manager was created for an index: the EPR to reach it.
 */
public class DeltaListManagerCreatedNotificationMessageType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The management resource's EPR, at which the delta list port is also served; a wrapper can be
	 * pointed at it through setIndexManagerEPR.
	 */
	private EndpointReferenceType endpointReference;

	public DeltaListManagerCreatedNotificationMessageType(EndpointReferenceType endpointReference) {
		this.endpointReference = endpointReference;
	}

	public EndpointReferenceType getEndpointReference() {
		return endpointReference;
	}
}
