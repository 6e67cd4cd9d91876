package org.cytato.common.core.contexts;

import org.cytato.common.core.scope.CYTATOScope;
import org.cytato.common.core.security.CYTATOSecurityManager;

/**
 * Stand-in for the helper that readies a port for remote calls in a scope and under the callers'
 * credentials. The node runs in one scope and without security, and its transport is the
 * in-process call of GHNContext.getPort, so the port is returned as it is.
 */
public abstract class CYTATORemotePortTypeContext {

	public static <T> T getProxy(T port, CYTATOServiceContext context) {
		return port;
	}

	public static <T> T getProxy(T port, CYTATOScope scope, CYTATOSecurityManager... managers) {
		return port;
	}
}
