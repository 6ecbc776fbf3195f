/*
 * Stand-in for the JSON-RPC 2.0 access filter library
 * (com.thetransactioncompany.jsonrpc2.server.accessfilter), which no registry
 * serves, written for LdapAuth from its callers.
 */
package com.thetransactioncompany.jsonrpc2.server.accessfilter;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;

/**
 * The reasons for denying access.
 */
public enum AccessDeniedError {


	/**
	 * The client host is not allowed.
	 */
	HOST_NOT_ALLOWED(-1000, "Access denied: Client host not allowed");


	/**
	 * The error code.
	 */
	private final int code;


	/**
	 * The error message.
	 */
	private final String message;


	/**
	 * Creates a new access denied error.
	 *
	 * @param code    The error code.
	 * @param message The error message.
	 */
	AccessDeniedError(final int code, final String message) {

		this.code = code;
		this.message = message;
	}


	/**
	 * Returns the JSON-RPC 2.0 error for this denial.
	 *
	 * @return The JSON-RPC 2.0 error.
	 */
	public JSONRPC2Error toJSONRPC2Error() {

		return new JSONRPC2Error(code, message);
	}
}
