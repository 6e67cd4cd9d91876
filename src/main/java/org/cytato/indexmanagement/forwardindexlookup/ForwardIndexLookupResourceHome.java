package org.cytato.indexmanagement.forwardindexlookup;

import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.state.GCUBEWSHome;
import org.cytato.common.core.state.GCUBEWSResource;
import org.cytato.indexmanagement.common.IndexLookupWSResource;
import org.globus.wsrf.ResourceException;

/**
 * Home class for ForwardIndexLookup WSResource Service: Database of resources
 */
public class ForwardIndexLookupResourceHome extends GCUBEWSHome {

	public CYTATOStatefulPortTypeContext getPortTypeContext() {
		return ForwardIndexLookupContext.getPortTypeContext();
	}

	/**
	 * Runs the resource's own cleanup before the entry is removed, so the delta consumer and
	 * database get closed during an explicit remove.
	 */
	@Override
	protected boolean onRemove(GCUBEWSResource resource) throws ResourceException {
        //if onResourceRemoval method is called within remove operation
        //onResourceRemoval implementation semantics should be deployed
		((IndexLookupWSResource)resource).onResourceRemoval();
        //remove resource entry
        return super.onRemove(resource);
	}
	
	
	

 }
