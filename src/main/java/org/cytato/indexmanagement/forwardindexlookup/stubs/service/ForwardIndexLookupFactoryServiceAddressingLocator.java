/*
 * Stateless: each call hands the port interface's class and the EPR to GHNContext.getPort.
 */
package org.cytato.indexmanagement.forwardindexlookup.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.forwardindexlookup.stubs.ForwardIndexLookupFactoryPortType;

/**
 * Gives the ForwardIndexLookupFactory port at an EPR.
 */
public class ForwardIndexLookupFactoryServiceAddressingLocator {

	/**
	 * Returns getPort's result unchanged, so any failure on a bad EPR comes from that call.
	 */
	public ForwardIndexLookupFactoryPortType getForwardIndexLookupFactoryPortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(ForwardIndexLookupFactoryPortType.class, epr);
	}
}
