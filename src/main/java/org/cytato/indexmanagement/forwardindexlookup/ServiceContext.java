/*
 * Holds the one ServiceContext of the lookup service, made when the class loads. The private
 * constructor leaves getContext as the only way to reach it.
 */
package org.cytato.indexmanagement.forwardindexlookup;

import org.cytato.common.core.contexts.CYTATOServiceContext;

/**
 * Service context for the ForwardIndexLookup service.
 */
public class ServiceContext extends CYTATOServiceContext {

	private static ServiceContext singleton = new ServiceContext();

	private ServiceContext() {
	}

	protected String getJNDIName() {
		return "cytato/indexmanagement/forwardindexlookup";
	}

	public static ServiceContext getContext() {
		return singleton;
	}
}
