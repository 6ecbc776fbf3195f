/*
 * Stand-in for the shared service library's custom trust store settings
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.config;

import com.thetransactioncompany.util.PropertyParseException;

import java.util.Properties;

/**
 * Custom trust store for secure LDAP connections.
 */
public class CustomTrustStoreConfiguration extends CustomStoreConfiguration {


	/**
	 * Creates a new custom trust store configuration.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a property parse exception.
	 */
	public CustomTrustStoreConfiguration(final String prefix, final Properties props)
		throws PropertyParseException {

		super("Custom trust store", prefix, props);
	}
}
