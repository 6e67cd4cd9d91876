package org.cytato.indexmanagement.geoindexmanagement.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.geoindexmanagement.stubs.GeoIndexManagementPortType;

/**
 * Gives the GeoIndexManagement port at an EPR, reached through the node's transport.
 */
public class GeoIndexManagementServiceAddressingLocator {

	public GeoIndexManagementPortType getGeoIndexManagementPortTypePort(EndpointReferenceType epr) {
		// Each call asks GHNContext for a port. Nothing is cached here.
		return GHNContext.getPort(GeoIndexManagementPortType.class, epr);
	}
}
