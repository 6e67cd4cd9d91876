package org.cytato.common.core.security;

/**
 * Stand-in for a caller's security credentials: the identity it acts under.
 */
public class SecurityCredentials {

	private final String identity;

	public SecurityCredentials(String identity) {
		this.identity = identity;
	}

	public String getIdentity() {
		return identity;
	}
}
