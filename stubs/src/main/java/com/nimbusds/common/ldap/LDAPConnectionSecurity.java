/*
 * Stand-in for the shared service library's LDAP connection security
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.ldap;

/**
 * LDAP connection security.
 */
public enum LDAPConnectionSecurity {


	/**
	 * Plain connection.
	 */
	NONE,


	/**
	 * TLS from the start (ldaps).
	 */
	SSL,


	/**
	 * Plain connection upgraded with the StartTLS extended operation.
	 */
	STARTTLS
}
