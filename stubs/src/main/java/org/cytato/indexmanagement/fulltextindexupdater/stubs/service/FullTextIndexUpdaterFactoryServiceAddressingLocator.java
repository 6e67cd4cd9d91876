package org.cytato.indexmanagement.fulltextindexupdater.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.fulltextindexupdater.stubs.FullTextIndexUpdaterFactoryPortType;

/**
 * Stand-in for the locator of the FullTextIndexUpdater factory's port, reached through the node's transport.
 */
public class FullTextIndexUpdaterFactoryServiceAddressingLocator {

	public FullTextIndexUpdaterFactoryPortType getFullTextIndexUpdaterFactoryPortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(FullTextIndexUpdaterFactoryPortType.class, epr);
	}
}
