package com.nimbusds.ldapauth.util;

import java.util.List;

/**
 * Maps the values of several LDAP attributes to one JSON array attribute.
 */
public class OneToManyAttributeMapping {


	/**
	 * The JSON attribute name.
	 */
	private final String jsonName;


	/**
	 * The LDAP attribute names.
	 */
	private final List<String> ldapNames;


	/**
	 * Creates a new one-to-many attribute mapping.
	 *
	 * @param jsonName  The JSON attribute name.
	 * @param ldapNames The LDAP attribute names.
	 */
	public OneToManyAttributeMapping(final String jsonName, final List<String> ldapNames) {

		this.jsonName = jsonName;
		this.ldapNames = ldapNames;
	}


	/**
	 * Returns the JSON attribute name.
	 *
	 * @return The JSON attribute name.
	 */
	public String getJSONName() {

		return jsonName;
	}


	/**
	 * Returns the LDAP attribute names.
	 *
	 * @return The LDAP attribute names.
	 */
	public List<String> getLDAPNames() {

		return ldapNames;
	}
}
