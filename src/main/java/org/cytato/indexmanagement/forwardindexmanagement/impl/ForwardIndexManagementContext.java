/*
 * Supplies the single port-type context of the forward index management service, built once when
 * the class loads and shared through getPortTypeContext, giving its JNDI name, namespace and the
 * service-wide context.
 */
package org.cytato.indexmanagement.forwardindexmanagement.impl;

import org.cytato.common.core.contexts.CYTATOServiceContext;
import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;

public class ForwardIndexManagementContext extends CYTATOStatefulPortTypeContext {

	private static CYTATOStatefulPortTypeContext cache;

	static {
		cache = new ForwardIndexManagementContext();

	}

	public String getJNDIName() {

		return "cytato/indexmanagement/forwardindexmanagement/ForwardIndexManagement";
	}

	@Override
	public String getNamespace() {

		return "http://cytato-system.org/namespaces/indexmanagement/ForwardIndexManagementService";
	}

	public CYTATOServiceContext getServiceContext() {

		// Every instance returns the same ServiceContext singleton.
		return ServiceContext.getContext();
	}

	public static CYTATOStatefulPortTypeContext getPortTypeContext() {

		return cache;
	}

}
