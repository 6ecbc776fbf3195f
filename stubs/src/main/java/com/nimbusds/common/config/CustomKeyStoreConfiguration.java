/*
 * Stand-in for the shared service library's custom key store settings
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.config;

import com.thetransactioncompany.util.PropertyParseException;

import java.util.Properties;

/**
 * Custom key store for secure LDAP connections.
 */
public class CustomKeyStoreConfiguration extends CustomStoreConfiguration {


	/**
	 * Creates a new custom key store configuration.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a property parse exception.
	 */
	public CustomKeyStoreConfiguration(final String prefix, final Properties props)
		throws PropertyParseException {

		super("Custom key store", prefix, props);
	}
}
