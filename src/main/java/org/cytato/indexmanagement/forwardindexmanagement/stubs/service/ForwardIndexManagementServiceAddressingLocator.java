package org.cytato.indexmanagement.forwardindexmanagement.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.ForwardIndexManagementPortType;

/**
 * Gives the ForwardIndexManagement port at an EPR, reached through the node's transport.
 */
public class ForwardIndexManagementServiceAddressingLocator {

	/**
	 * Takes a resource's EPR, such as the one in CreateResourceResponse, and keeps no state
	 * between calls.
	 */
	public ForwardIndexManagementPortType getForwardIndexManagementPortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(ForwardIndexManagementPortType.class, epr);
	}
}
