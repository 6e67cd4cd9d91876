package org.cytato.indexmanagement.geoindexmanagement.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.geoindexmanagement.stubs.GeoIndexManagementFactoryPortType;

/**
 * Gives the GeoIndexManagementFactory port at an EPR, reached through the node's transport.
 */
public class GeoIndexManagementFactoryServiceAddressingLocator {

	public GeoIndexManagementFactoryPortType getGeoIndexManagementFactoryPortTypePort(EndpointReferenceType epr) {
		// Each call asks GHNContext for a port. Nothing is cached here.
		return GHNContext.getPort(GeoIndexManagementFactoryPortType.class, epr);
	}
}
