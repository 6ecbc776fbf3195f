/*
 * Stand-in for the DN resolver library (com.nimbusds.ldap.dnresolver),
 * written for LdapAuth from its callers.
 */
package com.nimbusds.ldap.dnresolver;

/**
 * Thrown when a DN resolution failed.
 */
public class DNResolveException extends Exception {


	/**
	 * Creates a new DN resolve exception.
	 *
	 * @param message The exception message.
	 * @param cause   The cause.
	 */
	public DNResolveException(final String message, final Throwable cause) {

		super(message, cause);
	}
}
