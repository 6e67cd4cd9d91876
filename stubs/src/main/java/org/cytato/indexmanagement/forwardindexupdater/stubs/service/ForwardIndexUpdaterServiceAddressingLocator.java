package org.cytato.indexmanagement.forwardindexupdater.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.forwardindexupdater.stubs.ForwardIndexUpdaterPortType;

/**
 * Stand-in for the locator of the ForwardIndexUpdater updater's port, reached through the node's transport.
 */
public class ForwardIndexUpdaterServiceAddressingLocator {

	public ForwardIndexUpdaterPortType getForwardIndexUpdaterPortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(ForwardIndexUpdaterPortType.class, epr);
	}
}
