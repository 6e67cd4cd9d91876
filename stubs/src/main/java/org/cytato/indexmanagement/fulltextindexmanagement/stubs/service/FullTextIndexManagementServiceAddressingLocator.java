package org.cytato.indexmanagement.fulltextindexmanagement.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.fulltextindexmanagement.stubs.FullTextIndexManagementPortType;

/**
 * Stand-in for the locator of the FullTextIndexManagement port, reached through the node's transport.
 */
public class FullTextIndexManagementServiceAddressingLocator {

	public FullTextIndexManagementPortType getFullTextIndexManagementPortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(FullTextIndexManagementPortType.class, epr);
	}
}
