/*
 * Stateless: each call resolves the factory port by passing its interface class and the EPR to
 * GHNContext.getPort.
 */
package org.cytato.indexmanagement.forwardindexmanagement.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.forwardindexmanagement.stubs.ForwardIndexManagementFactoryPortType;

/**
 * Gives the ForwardIndexManagementFactory port at an EPR, reached through the node's transport.
 */
public class ForwardIndexManagementFactoryServiceAddressingLocator {

	/**
	 * getPort's result is returned unchanged; this locator adds no checks or caching.
	 */
	public ForwardIndexManagementFactoryPortType getForwardIndexManagementFactoryPortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(ForwardIndexManagementFactoryPortType.class, epr);
	}
}
