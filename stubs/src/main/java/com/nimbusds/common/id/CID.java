/*
 * Stand-in for the shared service library's Json2Ldap connection identifier type
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.id;

/**
 * A Json2Ldap connection identifier.
 */
public final class CID extends Identifier {


	/**
	 * Creates a new Json2Ldap connection identifier.
	 *
	 * @param value The value. Must not be {@code null}.
	 */
	public CID(final String value) {

		super(value);
	}
}
