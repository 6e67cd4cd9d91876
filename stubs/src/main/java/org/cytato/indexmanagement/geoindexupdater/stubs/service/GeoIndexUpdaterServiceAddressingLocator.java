package org.cytato.indexmanagement.geoindexupdater.stubs.service;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.cytato.common.core.contexts.GHNContext;
import org.cytato.indexmanagement.geoindexupdater.stubs.GeoIndexUpdaterPortType;

/**
 * Stand-in for the locator of the GeoIndexUpdater updater's port, reached through the node's transport.
 */
public class GeoIndexUpdaterServiceAddressingLocator {

	public GeoIndexUpdaterPortType getGeoIndexUpdaterPortTypePort(EndpointReferenceType epr) {
		return GHNContext.getPort(GeoIndexUpdaterPortType.class, epr);
	}
}
