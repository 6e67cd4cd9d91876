/*
 * Port-type context for the stateful geo index management resources. It supplies their JNDI name,
 * the QNames namespace and the shared service context.
 */
package org.cytato.indexmanagement.geoindexmanagement;

import org.cytato.common.core.contexts.CYTATOServiceContext;
import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;

/**
 * Stateful context.
 */
public class StatefulContext extends CYTATOStatefulPortTypeContext  {
	
	/**
	 * Created when the class loads and returned by every getPortTypeContext call.
	 */
	private static CYTATOStatefulPortTypeContext cache=new StatefulContext();
	
	public String getJNDIName() { return "cytato/indexmanagement/geoindexmanagement/GeoIndexManagement"; }

	@Override
	public String getNamespace() {
		
		return GeoIndexManagementQNames.NS;
		
	}

	public CYTATOServiceContext getServiceContext() {
		
		return ServiceContext.getContext();

	}

	public static CYTATOStatefulPortTypeContext getPortTypeContext() {
		
		return cache;
	}
}
