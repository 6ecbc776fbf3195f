/*
 * Stand-in for the JSON-RPC 2.0 access filter library
 * (com.thetransactioncompany.jsonrpc2.server.accessfilter), which no registry
 * serves, written for LdapAuth from its callers.
 */
package com.thetransactioncompany.jsonrpc2.server.accessfilter;

/**
 * The result of an access check.
 */
public final class AccessFilterResult {


	/**
	 * Access granted.
	 */
	public static final AccessFilterResult ACCESS_GRANTED = new AccessFilterResult(null);


	/**
	 * The denial, {@code null} if access is granted.
	 */
	private final AccessDeniedError error;


	/**
	 * Creates a new access filter result.
	 *
	 * @param error The denial, {@code null} if access is granted.
	 */
	public AccessFilterResult(final AccessDeniedError error) {

		this.error = error;
	}


	/**
	 * Returns {@code true} if access is denied.
	 *
	 * @return {@code true} if access is denied.
	 */
	public boolean accessDenied() {

		return error != null;
	}


	/**
	 * Returns the denial.
	 *
	 * @return The denial, {@code null} if access is granted.
	 */
	public AccessDeniedError getAccessDeniedError() {

		return error;
	}
}
