/*
 * Stand-in for the shared service library's loggable configuration interface
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.config;

/**
 * Configuration that can log its settings.
 */
public interface LoggableConfiguration {


	/**
	 * Logs the settings at INFO level, passwords left out.
	 */
	public void log();
}
