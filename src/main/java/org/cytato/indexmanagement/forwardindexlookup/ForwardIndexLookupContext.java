/*
 * Binds the lookup port type to its JNDI name and namespace, links it to the lookup's
 * ServiceContext, and keeps one instance, which the factory and the service both use to reach the
 * resource home.
 */
package org.cytato.indexmanagement.forwardindexlookup;

import org.cytato.common.core.contexts.CYTATOServiceContext;
import org.cytato.common.core.contexts.CYTATOStatefulPortTypeContext;

/**
 * Context of the ForwardIndexLookup stateful port type.
 */
public class ForwardIndexLookupContext extends CYTATOStatefulPortTypeContext {

	/**
	 * Created when the class loads.
	 */
	private static CYTATOStatefulPortTypeContext cache = new ForwardIndexLookupContext();

	public String getJNDIName() {
		return "cytato/indexmanagement/forwardindexlookup/ForwardIndexLookup";
	}

	@Override
	public String getNamespace() {
		return "http://cytato-system.org/namespaces/indexmanagement/ForwardIndexLookupService";
	}

	public CYTATOServiceContext getServiceContext() {
		return ServiceContext.getContext();
	}

	public static CYTATOStatefulPortTypeContext getPortTypeContext() {
		return cache;
	}
}
