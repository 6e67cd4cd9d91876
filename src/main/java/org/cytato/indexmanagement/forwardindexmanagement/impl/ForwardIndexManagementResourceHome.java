package org.cytato.indexmanagement.forwardindexmanagement.impl;

import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.state.GCUBEWSHome;
import org.cytato.common.core.state.GCUBEWSResource;
import org.cytato.indexmanagement.common.IndexManagementWSResource;
import org.globus.wsrf.ResourceException;

/**
 * Custom implementation of {@link GCUBEWSHome}.
 * 
 * 
 */
public class ForwardIndexManagementResourceHome extends GCUBEWSHome {
	/**
	 * @see org.cytato.common.core.state.GCUBEWSHome#getPortTypeContext()
	 */
	public CYTATOStatefulPortTypeContext getPortTypeContext() {
		// Ties this home to the shared port type context.
		return ForwardIndexManagementContext.getPortTypeContext();
	}
	
	 /**
	  * load resource and execute code when this resource is being removed
	  * @param thisWSResource which will be removed
	  * @throws ResourceException
	  */
	@Override
	protected boolean onRemove(GCUBEWSResource thisWSResource) throws ResourceException {
		((IndexManagementWSResource) thisWSResource).onResourceRemoval();
		// The resource's own removal handling, which closes its delta-list handler, runs before
		// the default removal.
		return super.onRemove(thisWSResource);
	}
	
	
}
