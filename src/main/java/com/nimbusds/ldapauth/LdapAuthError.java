package com.nimbusds.ldapauth;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;

/**
 * LdapAuth-defined error codes and messages.
 */
enum LdapAuthError {

	
	/**
	 * Bad username/password.
	 */
	BAD_CREDENTIALS(-2000, "Bad username/password"),
	
	
	/**
	 * "user.auth" requests denied.
	 */
	USER_AUTH_DENIED(-2010, "\"user.auth\" requests denied"),
	
	
	/**
	 * "user.authGet" requests denied.
	 */
	USER_AUTH_GET_DENIED(-2011, "\"user.authGet\" requests denied"),


	/**
	 * "user.get" requests denied.
	 */
	USER_GET_DENIED(-2012, "\"user.get\" requests denied"),


	/**
	 * "user.resolveDN" requests denied.
	 */
	USER_RESOLVE_DN_DENIED(-2013, "\"user.resolveDN\" requests denied"),


	/**
	 * Json2Ldap/LDAP connection retrieval denied.
	 */
	JSON2LDAP_DENIED(-2020, "Json2Ldap/LDAP connection retrieval denied"),


	/**
	 * Json2Ldap/LDAP connection retrieval not supported by backend.
	 */
	JSON2LDAP_NOT_SUPPORTED(-2030, "Json2Ldap/LDAP connection retrieval not supported by backend"),
	
	
	/**
	 * User DN resolution not supported/configured.
	 */
	DN_RESOLUTION_NOT_SUPPORTED(-2031, "User DN resolution not supported/configured"),
	
	
	/**
	 * User attributes retrieval not supported/configured.
	 */
	USER_GET_NOT_SUPPORTED(-2032, "User attributes retrieval not supported/configured"),
	
	
	/**
	 * Directory connector stats not supported.
	 */
	CONNECTOR_STATS_NOT_SUPPORTED(-2033, "Directory connector stats not supported"),

	
	/**
	 * LDAP/Json2Ldap backend service exception.
	 */
	AUTH_BACKEND(-2040, "LDAP/Json2Ldap backend service exception");
	
	
	/**
	 * The error code.
	 */
	public final int code;
	
	
	/**
	 * The error message.
	 */
	public final String message;
	
	
	/**
	 * Creates a new error code and message enumeration.
	 * 
	 * @param code    The error code.
	 * @param message The error message.
	 */
	private LdapAuthError(final int code, final String message) {
	
		// The code is also matched in LdapAuthRequestHandler.process to count server errors, so
		// AUTH_BACKEND's code must not be reused by another constant. All codes lie outside the
		// range -32768 to -32000 that JSON-RPC 2.0 reserves for predefined errors.
		this.code = code;
		this.message = message;
	}


	/**
	 * Returns a JSON-RPC 2.0 error object based on this error code and
	 * message (with optional data set to null). Use this method to
	 * introduce {@link LdapAuthError LdapAuth-defined} error types in
	 * {@link com.thetransactioncompany.jsonrpc2.JSONRPC2Response JSON-RPC 2.0 response}
	 * messages sent to requesting LdapAuth clients.
	 *
	 * @return The JSON-RPC 2.0 error object.
	 */
	public JSONRPC2Error toJSONRPC2Error() {
		// Passes null data, so the error carries only the code and message.
		return toJSONRPC2Error(null);
	}
	
	
	/**
	 * Returns a JSON-RPC 2.0 error object based on this error code,
	 * message and the specified data. Use this method to introduce
	 * {@link LdapAuthError LdapAuth-defined}  error types in
	 * {@link com.thetransactioncompany.jsonrpc2.JSONRPC2Response JSON-RPC 2.0 response}
	 * messages sent to requesting LdapAuth clients.
	 * 
	 * @param data The data, {@code null} if not applicable.
	 *
	 * @return The JSON-RPC 2.0 error object.
	 */
	public JSONRPC2Error toJSONRPC2Error(final Object data) {
		
		// A new error object is built on each call, so the data attached to one response never
		// leaks into another.
		return new JSONRPC2Error(code, message, data);
	}
}
