package org.cytato.common.core.porttypes;

import org.cytato.common.core.contexts.CYTATOServiceContext;

/**
 * Stand-in for the base of a service's port-type objects: each names the context of its service.
 */
public abstract class CYTATOPortType {

	protected abstract CYTATOServiceContext getServiceContext();
}
