/*
 * One shared service context for the geo index management service, reachable only through
 * getContext and bound to its JNDI name.
 */
package org.cytato.indexmanagement.geoindexmanagement;

import org.cytato.common.core.contexts.CYTATOServiceContext;

public class ServiceContext extends CYTATOServiceContext{
	
	private ServiceContext() {}
	
	private static ServiceContext singleton = new ServiceContext();
	
	public static ServiceContext getContext() { return singleton; }
	
	protected String getJNDIName() { return "cytato/indexmanagement/geoindexmanagement"; }

}
