package org.cytato.common.core.contexts;

import java.io.File;

import org.cytato.common.core.scope.CYTATOScope;
import org.cytato.common.core.security.CYTATOSecurityManager;
import org.cytato.common.core.security.SecurityCredentials;

/**
 * Stand-in for the context of a service deployed in the node: its scope (the node's, from the
 * system property cytato.scope), the credentials it acts under, and its persistence root, the
 * folder persistence/JNDI-NAME in the node's folder. The node runs in one scope and without
 * security, so the scope and credentials handed to a thread are those it has already.
 */
public abstract class CYTATOServiceContext implements CYTATOSecurityManager {

	/** The name under which the service is deployed. */
	protected abstract String getJNDIName();

	/** The service's name, as the IS gives it for its running instances; null if it says none. */
	public String getName() {
		return null;
	}

	/** The service's class, as the IS gives it for its running instances; null if it says none. */
	public String getServiceClass() {
		return null;
	}

	/** The node's scope. */
	public CYTATOScope getScope() {
		return CYTATOScope.getScope(System.getProperty("cytato.scope", "/cytato"));
	}

	/** Makes the thread work in the given scope: the node's, which every thread works in. */
	public void setScope(Thread thread, CYTATOScope scope) {
	}

	public SecurityCredentials getCredentials() {
		return new SecurityCredentials();
	}

	public void useCredentials(Thread thread, SecurityCredentials... credentials) {
	}

	/** The folder where the service keeps its state, made if missing. */
	public File getPersistenceRoot() {
		File dir = new File(new File(GHNContext.getNodeDir(), "persistence"), getJNDIName());
		dir.mkdirs();
		return dir;
	}
}
