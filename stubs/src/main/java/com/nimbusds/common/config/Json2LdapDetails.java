/*
 * Stand-in for the shared service library's directory gateway details
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.config;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.net.URL;
import java.util.Properties;

/**
 * Details of a Json2Ldap (JSON-RPC 2.0 directory gateway) service.
 */
public class Json2LdapDetails implements LoggableConfiguration {


	/**
	 * The logger.
	 */
	private static final Logger LOG = LogManager.getLogger("MAIN");


	/**
	 * The Json2Ldap service URL.
	 */
	public final URL url;


	/**
	 * If {@code true} the gateway's default LDAP server is used.
	 */
	public final boolean useDefaultLDAPServer;


	/**
	 * If {@code true} self-signed certificates of the gateway are trusted.
	 */
	public final boolean trustSelfSignedCerts;


	/**
	 * The HTTP connect timeout in milliseconds, zero for none.
	 */
	public final int connectTimeout;


	/**
	 * The HTTP read timeout in milliseconds, zero for none.
	 */
	public final int readTimeout;


	/**
	 * Creates a new Json2Ldap details instance.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a property parse exception.
	 */
	public Json2LdapDetails(final String prefix, final Properties props)
		throws PropertyParseException {

		PropertyRetriever pr = new PropertyRetriever(props);

		url = pr.getURL(prefix + "url");

		useDefaultLDAPServer = pr.getOptBoolean(prefix + "useDefaultLDAPServer", false);

		trustSelfSignedCerts = pr.getOptBoolean(prefix + "trustSelfSignedCerts", false);

		connectTimeout = pr.getOptInt(prefix + "connectTimeout", 0);

		readTimeout = pr.getOptInt(prefix + "readTimeout", 0);
	}


	@Override
	public void log() {

		LOG.info("Json2Ldap URL: " + url);
		LOG.info("Json2Ldap default LDAP server used: " + useDefaultLDAPServer);
		LOG.info("Json2Ldap self-signed certificates trusted: " + trustSelfSignedCerts);
		LOG.info("Json2Ldap connect timeout: " + connectTimeout + " ms");
		LOG.info("Json2Ldap read timeout: " + readTimeout + " ms");
	}
}
