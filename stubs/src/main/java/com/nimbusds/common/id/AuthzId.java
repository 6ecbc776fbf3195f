/*
 * Stand-in for the shared service library's authorisation identity type
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.id;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;

import java.text.ParseException;

/**
 * An authorisation identity (RFC 4513), "dn:&lt;DN&gt;" or
 * "u:&lt;username&gt;", as in SASL PLAIN binds and the authorisation identity
 * control.
 */
public final class AuthzId {


	/**
	 * The DN, {@code null} for the username form.
	 */
	private final DN dn;


	/**
	 * The username, {@code null} for the DN form.
	 */
	private final Username username;


	/**
	 * Creates a new authorisation identity of the username form.
	 *
	 * @param username The username. Must not be {@code null}.
	 */
	public AuthzId(final Username username) {

		this(null, username);
	}


	/**
	 * Creates a new authorisation identity.
	 *
	 * @param dn       The DN, {@code null} for the username form.
	 * @param username The username, {@code null} for the DN form.
	 */
	private AuthzId(final DN dn, final Username username) {

		this.dn = dn;
		this.username = username;
	}


	/**
	 * Returns the DN.
	 *
	 * @return The DN, {@code null} for the username form.
	 */
	public DN getDN() {

		return dn;
	}


	/**
	 * Parses an authorisation identity.
	 *
	 * @param s The string to parse, "dn:&lt;DN&gt;" or
	 *          "u:&lt;username&gt;".
	 *
	 * @return The authorisation identity.
	 *
	 * @throws ParseException If the string is neither form.
	 */
	public static AuthzId parse(final String s)
		throws ParseException {

		if (s != null && s.startsWith("u:"))
			return new AuthzId(new Username(s.substring(2)));

		if (s == null || ! s.startsWith("dn:"))
			throw new ParseException("Invalid authzId: " + s, 0);

		try {
			return new AuthzId(new DN(s.substring(3)), null);
		} catch (LDAPException e) {
			throw new ParseException("Invalid authzId DN: " + e.getMessage(), 3);
		}
	}


	@Override
	public String toString() {

		return dn != null ? "dn:" + dn : "u:" + username;
	}
}
