package org.cytato.common.core.porttypes.gcubeprovider;

import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;
import org.cytato.common.core.porttypes.gcubeprovider.stubs.CYTATOProvider;
import org.globus.wsrf.ResourceException;
import org.oasis.wsrf.lifetime.Destroy;

/**
 * Stand-in for the provider the node deploys beside every stateful port type: Destroy removes the
 * resource the call addresses from the port type's home.
 */
public class CYTATOProviderService implements CYTATOProvider {

	private final CYTATOStatefulPortTypeContext context;

	public CYTATOProviderService(CYTATOStatefulPortTypeContext context) {
		this.context = context;
	}

	public void destroy(Destroy request) throws ResourceException {
		context.getWSHome().remove(context.getWSHome().find().getID());
	}
}
