/*
 * Stand-in for the JSON-RPC 2.0 access filter library
 * (com.thetransactioncompany.jsonrpc2.server.accessfilter), which no registry
 * serves, written for LdapAuth from its callers.
 */
package com.thetransactioncompany.jsonrpc2.server.accessfilter;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Access filter configuration: the allowed client hosts.
 */
public class CompositeFilterConfiguration {


	/**
	 * The logger.
	 */
	private static final Logger LOG = LogManager.getLogger("MAIN");


	/**
	 * The allowed client host names and IP addresses, "*" for any.
	 */
	public final List<String> hostsAllow;


	/**
	 * Creates a new access filter configuration.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a property parse exception.
	 */
	public CompositeFilterConfiguration(final String prefix, final Properties props)
		throws PropertyParseException {

		PropertyRetriever pr = new PropertyRetriever(props);

		hostsAllow = Arrays.asList(pr.getOptString(prefix + "hosts.allow", "*").trim().split("\\s+"));
	}


	/**
	 * Logs the settings at INFO level.
	 */
	public void log() {

		LOG.info("Access allowed from hosts: " + String.join(" ", hostsAllow));
	}
}
