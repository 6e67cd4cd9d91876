/*
 * Stateless like the factory locator, but it resolves the port of one lookup rather than the
 * factory's.
 */
package org.cytato.indexmanagement.forwardindexlookup.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.forwardindexlookup.stubs.ForwardIndexLookupPortType;

/**
 * Gives the ForwardIndexLookup port of the lookup an EPR names.
 */
public class ForwardIndexLookupServiceAddressingLocator {

	/**
	 * The EPR picks which lookup the port talks to; getPort's result is returned unchanged.
	 */
	public ForwardIndexLookupPortType getForwardIndexLookupPortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(ForwardIndexLookupPortType.class, epr);
	}
}
