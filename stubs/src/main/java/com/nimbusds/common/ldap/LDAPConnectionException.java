/*
 * Stand-in for the shared service library's LDAP connection exception
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.ldap;

/**
 * Thrown when LDAP connections can't be set up.
 */
public class LDAPConnectionException extends Exception {


	/**
	 * Creates a new LDAP connection exception.
	 *
	 * @param message The exception message.
	 * @param cause   The cause.
	 */
	public LDAPConnectionException(final String message, final Throwable cause) {

		super(message, cause);
	}
}
