/*
 * Resource home for geo index management resources. It adds a removal hook that runs the
 * resource's own cleanup before the base home removes it.
 */
package org.cytato.indexmanagement.geoindexmanagement;

import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.state.GCUBEWSHome;
import org.cytato.common.core.state.GCUBEWSResource;
import org.cytato.indexmanagement.common.IndexManagementWSResource;
import org.globus.wsrf.ResourceException;

/**
 * This class represents the GeoIndexManagementHome, i.e. the resource home of
 * the geo index management service.
 */
public class GeoIndexManagementResourceHome extends GCUBEWSHome {

	/**
	 * Gives the home the shared cached port-type context.
	 */
	public CYTATOStatefulPortTypeContext getPortTypeContext() {

		return StatefulContext.getPortTypeContext();
	}
	
	@Override
	protected boolean onRemove(GCUBEWSResource resource)
    throws ResourceException
{
    ((IndexManagementWSResource) resource).onResourceRemoval();
    // The base removal still runs after cleanup, because the resource's onResourceRemoval logs its
    // failures instead of throwing them.
    return super.onRemove(resource);
}	
}
