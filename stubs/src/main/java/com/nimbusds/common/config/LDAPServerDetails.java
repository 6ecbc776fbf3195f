/*
 * Stand-in for the shared service library's LDAP server details
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.config;

import com.nimbusds.common.ldap.LDAPConnectionSecurity;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.Arrays;
import java.util.Properties;

/**
 * LDAP server details: URL(s), security and timeout.
 */
public class LDAPServerDetails implements LoggableConfiguration {


	/**
	 * The server selection algorithms across several LDAP URLs.
	 */
	public enum ServerSelectionAlgorithm {


		/**
		 * The first URL, the next one only when it fails.
		 */
		FAILOVER,


		/**
		 * Each URL in turn.
		 */
		ROUND_ROBIN
	}


	/**
	 * The logger.
	 */
	protected static final Logger LOG = LogManager.getLogger("MAIN");


	/**
	 * The LDAP server URL(s), at least one.
	 */
	public final LDAPURL[] url;


	/**
	 * The server selection algorithm, for several URLs.
	 */
	public final ServerSelectionAlgorithm selectionAlgorithm;


	/**
	 * The connection security.
	 */
	public final LDAPConnectionSecurity security;


	/**
	 * The connect timeout in milliseconds, zero for none.
	 */
	public final int connectTimeout;


	/**
	 * If {@code true} self-signed server certificates are trusted.
	 */
	public final boolean trustSelfSignedCerts;


	/**
	 * Creates a new LDAP server details instance.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a property parse exception.
	 */
	public LDAPServerDetails(final String prefix, final Properties props)
		throws PropertyParseException {

		PropertyRetriever pr = new PropertyRetriever(props);

		String[] urls = pr.getString(prefix + "url").trim().split("\\s+");
		url = new LDAPURL[urls.length];

		for (int i=0; i < urls.length; i++) {
			try {
				url[i] = new LDAPURL(urls[i]);
			} catch (LDAPException e) {
				throw new PropertyParseException("Invalid LDAP URL", prefix + "url", urls[i]);
			}
		}

		selectionAlgorithm = pr.getOptEnum(prefix + "selectionAlgorithm", ServerSelectionAlgorithm.class, ServerSelectionAlgorithm.FAILOVER);

		security = pr.getOptEnum(prefix + "security", LDAPConnectionSecurity.class, LDAPConnectionSecurity.NONE);

		connectTimeout = pr.getOptInt(prefix + "connectTimeout", 0);

		trustSelfSignedCerts = pr.getOptBoolean(prefix + "trustSelfSignedCerts", false);
	}


	@Override
	public void log() {

		LOG.info("LDAP server URL(s): " + Arrays.toString(url));
		LOG.info("LDAP server selection algorithm: " + selectionAlgorithm);
		LOG.info("LDAP server connection security: " + security);
		LOG.info("LDAP server connect timeout: " + connectTimeout + " ms");
		LOG.info("LDAP server self-signed certificates trusted: " + trustSelfSignedCerts);
	}
}
