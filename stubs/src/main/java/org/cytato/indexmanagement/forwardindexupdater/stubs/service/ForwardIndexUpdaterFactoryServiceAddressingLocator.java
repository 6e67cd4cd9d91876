package org.cytato.indexmanagement.forwardindexupdater.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.forwardindexupdater.stubs.ForwardIndexUpdaterFactoryPortType;

/**
 * Stand-in for the locator of the ForwardIndexUpdater factory's port, reached through the node's transport.
 */
public class ForwardIndexUpdaterFactoryServiceAddressingLocator {

	public ForwardIndexUpdaterFactoryPortType getForwardIndexUpdaterFactoryPortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(ForwardIndexUpdaterFactoryPortType.class, epr);
	}
}
