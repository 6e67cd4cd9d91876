/*
 * Provides one service context instance, created eagerly and reachable only through getContext
 * because the constructor is private, naming the service's JNDI entry.
 */
package org.cytato.indexmanagement.forwardindexmanagement.impl;

import org.cytato.common.core.contexts.CYTATOServiceContext;

/**
 * Service context for ForwardIndexManagement service.
 */
public class ServiceContext extends CYTATOServiceContext {

	protected String getJNDIName() {

		return "cytato/indexmanagement/forwardindexmanagement";
	}

	private static ServiceContext singleton = new ServiceContext();

	private ServiceContext() {
	}

	public static ServiceContext getContext() {

		return singleton;
	}

}
