package org.cytato.indexmanagement.storagehandling.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.storagehandling.stubs.DeltaListManagementPortType;

/**
 * Gives the delta list port of the management resource an EPR names.
 */
public class DeltaListManagementServiceAddressingLocator {

	/**
	 * No port is kept here; each call asks GHNContext for one, and RemoteDeltaListManager holds
	 * the port it uses.
	 */
	public DeltaListManagementPortType getDeltaListManagementPortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(DeltaListManagementPortType.class, epr);
	}
}
