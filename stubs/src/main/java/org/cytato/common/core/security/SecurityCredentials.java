package org.cytato.common.core.security;

/**
 * Stand-in for a caller's security credentials. The node runs without security, so they carry
 * nothing; services only hand them on.
 */
public class SecurityCredentials {
}
