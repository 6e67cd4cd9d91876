package org.cytato.indexmanagement.geoindexmanagement;

import org.cytato.common.core.security.SecurityCredentials;

/**
 * Imposes the scope and credentials of the service context on a thread.
 */
public class InitThread {

	/**
	 * Initialise a new thread with the context of the service 
	 * (i.e. scope and identity).
	 *
	 * @param t the thread to initialise
	 * @throws Exception 
	 */
	static public void init(Thread t) throws Exception
	{
		// Copies the current service scope and credentials onto t. t must be set up this way
		// before it does work that needs them.
		ServiceContext.getContext().setScope(t, ServiceContext.getContext().getScope());
		
		ServiceContext.getContext().useCredentials(t, new SecurityCredentials[] { ServiceContext.getContext().getCredentials() });
	}
}
