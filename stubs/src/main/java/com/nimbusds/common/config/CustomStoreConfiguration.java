/*
 * Stand-in for the shared service library's custom key and trust store
 * settings (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.config;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.Properties;

/**
 * A custom key or trust store file.
 */
public abstract class CustomStoreConfiguration implements LoggableConfiguration {


	/**
	 * The logger.
	 */
	private static final Logger LOG = LogManager.getLogger("MAIN");


	/**
	 * If {@code true} the store is used.
	 */
	public final boolean enable;


	/**
	 * The store file, {@code null} if not set.
	 */
	public final String file;


	/**
	 * The store type.
	 */
	public final String type;


	/**
	 * The store password, {@code null} if not set.
	 */
	public final String password;


	/**
	 * What the store is, for the log.
	 */
	private final String description;


	/**
	 * Creates a new custom store configuration.
	 *
	 * @param description What the store is, for the log.
	 * @param prefix      The property key prefix, empty string if not
	 *                    applicable.
	 * @param props       The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a property parse exception.
	 */
	protected CustomStoreConfiguration(final String description, final String prefix, final Properties props)
		throws PropertyParseException {

		this.description = description;

		PropertyRetriever pr = new PropertyRetriever(props);

		enable = pr.getOptBoolean(prefix + "enable", false);

		file = pr.getOptString(prefix + "file", null);

		type = pr.getOptString(prefix + "type", "JKS");

		password = pr.getOptString(prefix + "password", null);
	}


	@Override
	public void log() {

		LOG.info(description + " enabled: " + enable);

		if (enable)
			LOG.info(description + ": " + file + " (" + type + ")");
	}
}
