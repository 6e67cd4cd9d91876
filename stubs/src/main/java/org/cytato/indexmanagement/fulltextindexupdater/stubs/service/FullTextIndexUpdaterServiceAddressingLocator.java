package org.cytato.indexmanagement.fulltextindexupdater.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.FullTextIndexUpdaterPortType;

/**
 * Stand-in for the locator of the FullTextIndexUpdater updater's port, reached through the node's transport.
 */
public class FullTextIndexUpdaterServiceAddressingLocator {

	public FullTextIndexUpdaterPortType getFullTextIndexUpdaterPortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(FullTextIndexUpdaterPortType.class, epr);
	}
}
