package com.nimbusds.ldapauth.util;

/**
 * Maps one LDAP attribute to one JSON attribute.
 */
public class OneToOneAttributeMapping {


	/**
	 * The JSON attribute name.
	 */
	private final String jsonName;


	/**
	 * The LDAP attribute name.
	 */
	private final String ldapName;


	/**
	 * Creates a new one-to-one attribute mapping.
	 *
	 * @param jsonName The JSON attribute name.
	 * @param ldapName The LDAP attribute name.
	 */
	public OneToOneAttributeMapping(final String jsonName, final String ldapName) {

		this.jsonName = jsonName;
		this.ldapName = ldapName;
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
	 * Returns the LDAP attribute name.
	 *
	 * @return The LDAP attribute name.
	 */
	public String getLDAPName() {

		return ldapName;
	}
}
