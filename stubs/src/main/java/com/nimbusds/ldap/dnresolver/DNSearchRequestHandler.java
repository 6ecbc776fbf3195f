/*
 * Stand-in for the DN resolver library (com.nimbusds.ldap.dnresolver),
 * written for LdapAuth from its callers.
 */
package com.nimbusds.ldap.dnresolver;

/**
 * Runs DN searches against a directory.
 */
public interface DNSearchRequestHandler {


	/**
	 * Runs the specified DN search.
	 *
	 * @param request The DN search request.
	 *
	 * @return The search result.
	 *
	 * @throws DNSearchException If the search failed.
	 */
	public DNSearchResult search(final DNSearchRequest request)
		throws DNSearchException;
}
