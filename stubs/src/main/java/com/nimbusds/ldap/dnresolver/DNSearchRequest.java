/*
 * Stand-in for the DN resolver library (com.nimbusds.ldap.dnresolver),
 * written for LdapAuth from its callers.
 */
package com.nimbusds.ldap.dnresolver;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchScope;

/**
 * A search for the DNs of the entries that match a filter.
 */
public final class DNSearchRequest {


	/**
	 * The search base DN.
	 */
	private final DN baseDN;


	/**
	 * The search scope.
	 */
	private final SearchScope scope;


	/**
	 * The search filter.
	 */
	private final Filter filter;


	/**
	 * Creates a new DN search request.
	 *
	 * @param baseDN The search base DN.
	 * @param scope  The search scope.
	 * @param filter The search filter.
	 */
	public DNSearchRequest(final DN baseDN, final SearchScope scope, final Filter filter) {

		this.baseDN = baseDN;
		this.scope = scope;
		this.filter = filter;
	}


	/**
	 * Returns the search base DN.
	 *
	 * @return The base DN.
	 */
	public DN getBaseDN() {

		return baseDN;
	}


	/**
	 * Returns the search scope.
	 *
	 * @return The scope.
	 */
	public SearchScope getScope() {

		return scope;
	}


	/**
	 * Returns the search filter.
	 *
	 * @return The filter.
	 */
	public Filter getFilter() {

		return filter;
	}
}
