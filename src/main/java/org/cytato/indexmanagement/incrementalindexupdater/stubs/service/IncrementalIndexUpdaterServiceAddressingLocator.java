package org.cytato.indexmanagement.incrementalindexupdater.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.incrementalindexupdater.stubs.IncrementalIndexUpdaterPortType;

/**
 * Gives the IncrementalIndexUpdater port at an EPR, reached through the node's transport.
 */
public class IncrementalIndexUpdaterServiceAddressingLocator {

	public IncrementalIndexUpdaterPortType getIncrementalIndexUpdaterPortTypePort(EndpointReferenceType epr) {
		// The port is returned without the scope proxy that the service handlers wrap their stubs
		// in.
		return GHNContext.getPort(IncrementalIndexUpdaterPortType.class, epr);
	}
}
