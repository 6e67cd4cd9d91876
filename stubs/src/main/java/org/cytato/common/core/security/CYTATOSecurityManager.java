package org.cytato.common.core.security;

/**
 * Stand-in for the node's security manager: the credentials a service acts under and those it
 * hands to the threads working for it.
 */
public interface CYTATOSecurityManager {

	/** The credentials of the current thread, or the manager's own. */
	SecurityCredentials getCredentials();

	/** Makes the thread act under the given credentials. */
	void useCredentials(Thread thread, SecurityCredentials... credentials);
}
