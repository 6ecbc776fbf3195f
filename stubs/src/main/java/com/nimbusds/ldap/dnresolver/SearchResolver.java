/*
 * Stand-in for the DN resolver library (com.nimbusds.ldap.dnresolver),
 * written for LdapAuth from its callers.
 */
package com.nimbusds.ldap.dnresolver;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * Resolves user DNs by a directory search with a filter template such as
 * "(|(uid=%u)(mail=%u))", where %u is replaced by the username escaped as a
 * filter value. Exactly one match is the DN.
 */
public class SearchResolver implements DNResolver {


	/**
	 * Runs the searches.
	 */
	private final DNSearchRequestHandler handler;


	/**
	 * The search base DN.
	 */
	private final DN baseDN;


	/**
	 * The search scope.
	 */
	private final SearchScope scope;


	/**
	 * The search filter template.
	 */
	private final String filterTemplate;


	/**
	 * Creates a new search DN resolver.
	 *
	 * @param handler        Runs the searches.
	 * @param baseDN         The search base DN.
	 * @param scope          The search scope.
	 * @param filterTemplate The search filter template, with a %u
	 *                       placeholder.
	 */
	public SearchResolver(final DNSearchRequestHandler handler,
			      final DN baseDN,
			      final SearchScope scope,
			      final String filterTemplate) {

		this.handler = handler;
		this.baseDN = baseDN;
		this.scope = scope;
		this.filterTemplate = filterTemplate;
	}


	/**
	 * Checks a search filter template.
	 *
	 * @param filterTemplate The search filter template.
	 *
	 * @return {@code true} if it holds %u and parses as a filter.
	 */
	public static boolean isValidFilter(final String filterTemplate) {

		try {
			Filter.create(filterTemplate.replace("%u", "u"));
			return filterTemplate.contains("%u");
		} catch (LDAPException e) {
			return false;
		}
	}


	@Override
	public DN resolve(final String username)
		throws DNResolveException {

		Filter filter;

		try {
			filter = Filter.create(filterTemplate.replace("%u", Filter.encodeValue(username)));
		} catch (LDAPException e) {
			throw new DNResolveException("Invalid search filter: " + e.getMessage(), e);
		}

		DN[] matches = handler.search(new DNSearchRequest(baseDN, scope, filter)).getMatches();

		return matches.length == 1 ? matches[0] : null;
	}
}
