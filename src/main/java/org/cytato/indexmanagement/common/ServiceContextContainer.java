package org.cytato.indexmanagement.common;

import org.cytato.common.core.scope.CYTATOScope;

/**
 * Carries what a service's context lends to the work done for it: the scope the work acts in.
 */
public class ServiceContextContainer {

	/**
	 * Fixed at construction; all work done through this container uses the same scope.
	 */
	private final CYTATOScope scope;

	public ServiceContextContainer(CYTATOScope scope) {
		this.scope = scope;
	}

	public CYTATOScope getScope() {
		return scope;
	}
}
