/*
 * Stand-in for the shared service library's identifier base
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.id;

/**
 * A string identifier.
 */
public abstract class Identifier {


	/**
	 * The value.
	 */
	private final String value;


	/**
	 * Creates a new identifier.
	 *
	 * @param value The value. Must not be {@code null}.
	 */
	protected Identifier(final String value) {

		if (value == null)
			throw new IllegalArgumentException("The value must not be null");

		this.value = value;
	}


	@Override
	public String toString() {

		return value;
	}
}
