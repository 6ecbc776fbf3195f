/*
 * Stand-in for the DN resolver library (com.nimbusds.ldap.dnresolver),
 * written for LdapAuth from its callers.
 */
package com.nimbusds.ldap.dnresolver;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

/**
 * Resolves user DNs from a template such as
 * "uid=%u,ou=people,dc=example,dc=com", where %u is replaced by the username
 * escaped as an RDN value.
 */
public class TemplateResolver implements DNResolver {


	/**
	 * The DN template.
	 */
	private final String template;


	/**
	 * Creates a new template DN resolver.
	 *
	 * @param template The DN template, with a %u placeholder.
	 */
	public TemplateResolver(final String template) {

		this.template = template;
	}


	/**
	 * Checks a DN template.
	 *
	 * @param template The DN template.
	 *
	 * @return {@code true} if it holds %u and gives a valid DN.
	 */
	public static boolean isValidTemplate(final String template) {

		return template.contains("%u") && DN.isValidDN(template.replace("%u", "u"));
	}


	@Override
	public DN resolve(final String username) {

		// An RDN escapes its value; its "x=" attribute part is left out
		String value = new RDN("x", username).toString().substring(2);

		try {
			return new DN(template.replace("%u", value));
		} catch (LDAPException e) {
			return null;
		}
	}
}
