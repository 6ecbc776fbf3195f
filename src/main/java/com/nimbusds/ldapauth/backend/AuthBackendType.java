package com.nimbusds.ldapauth.backend;

/**
 * Authentication backend types.
 */
public enum AuthBackendType {
	
	
	/**
	 * Backend connects to an LDAP server.
	 */
	LDAP,
	
	
	/**
	 * Backend connects to a JSON-2-LDAP server.
	 */
	JSON2LDAP,
	
	
	/**
	 * Other backend.
	 */
	OTHER
}
