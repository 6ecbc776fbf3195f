/*
 * Stand-in for the shared service library's configuration exception
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.config;

/**
 * Thrown on a bad or missing configuration.
 */
public class ConfigurationException extends Exception {


	/**
	 * Creates a new configuration exception.
	 *
	 * @param message The exception message.
	 */
	public ConfigurationException(final String message) {

		super(message);
	}
}
