/*
 * Stand-in for the DN resolver library (com.nimbusds.ldap.dnresolver),
 * written for LdapAuth from its callers.
 */
package com.nimbusds.ldap.dnresolver;

/**
 * Thrown when a DN search failed.
 */
public class DNSearchException extends DNResolveException {


	/**
	 * Creates a new DN search exception.
	 *
	 * @param message The exception message.
	 * @param cause   The cause.
	 */
	public DNSearchException(final String message, final Throwable cause) {

		super(message, cause);
	}
}
