/*
 * Stand-in for the shared service library's username type
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.id;

/**
 * A username.
 */
public final class Username extends Identifier {


	/**
	 * Creates a new username.
	 *
	 * @param value The value. Must not be {@code null}.
	 */
	public Username(final String value) {

		super(value);
	}
}
