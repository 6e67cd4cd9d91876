package org.cytato.common.core.porttypes.gcubeprovider.stubs;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;

/**
 * Stand-in for the locator of the node's provider port: the port reaches the resource of the
 * EPR through the node's transport.
 */
public class CYTATOProviderServiceAddressingLocator {

	public CYTATOProvider getCYTATOProviderPort(EndpointReferenceType epr) {
		return GHNContext.getPort(CYTATOProvider.class, epr);
	}
}
