/*
 * Stand-in for the DN resolver library (com.nimbusds.ldap.dnresolver),
 * written for LdapAuth from its callers.
 */
package com.nimbusds.ldap.dnresolver;

/**
 * User DN resolution methods.
 */
public enum DNResolveMethod {


	/**
	 * The DN is made from a template.
	 */
	TEMPLATE,


	/**
	 * The DN is found by a directory search.
	 */
	SEARCH,


	/**
	 * No DN resolution.
	 */
	NONE
}
