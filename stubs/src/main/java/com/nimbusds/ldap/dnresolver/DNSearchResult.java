/*
 * Stand-in for the DN resolver library (com.nimbusds.ldap.dnresolver),
 * written for LdapAuth from its callers.
 */
package com.nimbusds.ldap.dnresolver;

import com.unboundid.ldap.sdk.DN;

/**
 * The DNs that a search matched.
 */
public final class DNSearchResult {


	/**
	 * The matching DNs.
	 */
	private final DN[] matches;


	/**
	 * Creates a new DN search result.
	 *
	 * @param matches The matching DNs, empty if none.
	 */
	public DNSearchResult(final DN[] matches) {

		this.matches = matches;
	}


	/**
	 * Returns the matching DNs.
	 *
	 * @return The DNs, empty if none.
	 */
	public DN[] getMatches() {

		return matches;
	}
}
