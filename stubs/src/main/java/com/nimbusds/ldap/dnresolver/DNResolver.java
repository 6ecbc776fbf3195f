/*
 * Stand-in for the DN resolver library (com.nimbusds.ldap.dnresolver),
 * written for LdapAuth from its callers.
 */
package com.nimbusds.ldap.dnresolver;

import com.unboundid.ldap.sdk.DN;

/**
 * Resolves user DNs from usernames.
 */
public interface DNResolver {


	/**
	 * Resolves the DN of the specified username.
	 *
	 * @param username The username.
	 *
	 * @return The DN, {@code null} if the username gives none.
	 *
	 * @throws DNResolveException If the resolution failed.
	 */
	public DN resolve(final String username)
		throws DNResolveException;
}
