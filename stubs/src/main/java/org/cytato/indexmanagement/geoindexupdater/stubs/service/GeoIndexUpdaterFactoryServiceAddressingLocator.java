package org.cytato.indexmanagement.geoindexupdater.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.geoindexupdater.stubs.GeoIndexUpdaterFactoryPortType;

/**
 * Stand-in for the locator of the GeoIndexUpdater factory's port, reached through the node's transport.
 */
public class GeoIndexUpdaterFactoryServiceAddressingLocator {

	public GeoIndexUpdaterFactoryPortType getGeoIndexUpdaterFactoryPortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(GeoIndexUpdaterFactoryPortType.class, epr);
	}
}
