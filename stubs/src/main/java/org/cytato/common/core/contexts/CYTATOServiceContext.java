package org.cytato.common.core.contexts;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import org.cytato.common.core.scope.CYTATOScope;
import org.cytato.common.core.security.CYTATOSecurityManager;
import org.cytato.common.core.security.SecurityCredentials;

/**
 * Stand-in for the context of a service deployed in the node: its scope (the node's, from the
 * system property cytato.scope, unless a thread was given another), the credentials it acts
 * under, and its persistence root, the folder persistence/JNDI-NAME in the node's folder.
 */
public abstract class CYTATOServiceContext implements CYTATOSecurityManager {

	private final Map<Thread, CYTATOScope> scopes = new WeakHashMap<Thread, CYTATOScope>();
	private final Map<Thread, SecurityCredentials> credentials = new WeakHashMap<Thread, SecurityCredentials>();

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

	/** The scope of the current thread. */
	public synchronized CYTATOScope getScope() {
		CYTATOScope scope = scopes.get(Thread.currentThread());
		return scope != null ? scope : CYTATOScope.getScope(System.getProperty("cytato.scope", "/cytato"));
	}

	/** Makes the thread work in the given scope. */
	public synchronized void setScope(Thread thread, CYTATOScope scope) {
		scopes.put(thread, scope);
	}

	public synchronized SecurityCredentials getCredentials() {
		SecurityCredentials c = credentials.get(Thread.currentThread());
		return c != null ? c : new SecurityCredentials(getJNDIName());
	}

	public synchronized void useCredentials(Thread thread, SecurityCredentials... credentials) {
		if (credentials.length > 0)
			this.credentials.put(thread, credentials[0]);
	}

	/** The folder where the service keeps its state, made if missing. */
	public File getPersistenceRoot() {
		File dir = new File(new File(GHNContext.getNodeDir(), "persistence"), getJNDIName());
		dir.mkdirs();
		return dir;
	}
}
