/*
 * Stand-in for the shared service library's preset LDAP connection factory
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.ldap;

import com.nimbusds.common.config.CustomKeyStoreConfiguration;
import com.nimbusds.common.config.CustomTrustStoreConfiguration;
import com.nimbusds.common.config.LDAPServerConnectionPoolDetails;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.StartTLSPostConnectProcessor;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;

import javax.net.SocketFactory;

/**
 * Opens new LDAP connections to the configured server(s), with the
 * configured security and connect timeout.
 */
public class PresetLDAPConnectionFactory {


	/**
	 * The server set.
	 */
	private final ServerSet serverSet;


	/**
	 * Upgrades new connections with StartTLS, {@code null} if not
	 * applicable.
	 */
	private final StartTLSPostConnectProcessor startTLS;


	/**
	 * Creates a new preset LDAP connection factory.
	 *
	 * @param ldapServer       The LDAP server details.
	 * @param customTrustStore The custom trust store configuration.
	 * @param customKeyStore   The custom key store configuration.
	 *
	 * @throws LDAPConnectionException If the secure context couldn't be
	 *                                 created.
	 */
	public PresetLDAPConnectionFactory(final LDAPServerConnectionPoolDetails ldapServer,
					   final CustomTrustStoreConfiguration customTrustStore,
					   final CustomKeyStoreConfiguration customKeyStore)
		throws LDAPConnectionException {

		SocketFactory socketFactory = null;
		StartTLSPostConnectProcessor processor = null;

		try {
			if (ldapServer.security != LDAPConnectionSecurity.NONE) {

				SSLUtil sslUtil = LDAPConnectionFactory.initSecureConnectionContext(customTrustStore, customKeyStore, ldapServer.trustSelfSignedCerts);

				if (ldapServer.security == LDAPConnectionSecurity.SSL)
					socketFactory = sslUtil.createSSLSocketFactory();
				else
					processor = new StartTLSPostConnectProcessor(sslUtil.createSSLContext());
			}
		} catch (GeneralSecurityException e) {
			throw new LDAPConnectionException("Couldn't create secure LDAP connection context: " + e.getMessage(), e);
		}

		LDAPConnectionOptions opts = new LDAPConnectionOptions();
		opts.setConnectTimeoutMillis(ldapServer.connectTimeout);

		serverSet = LDAPServerSetFactory.create(ldapServer.url, ldapServer.selectionAlgorithm, socketFactory, opts);
		startTLS = processor;
	}


	/**
	 * Opens a new LDAP connection.
	 *
	 * @return The connection, unauthenticated.
	 *
	 * @throws LDAPException If the connection couldn't be established.
	 */
	public LDAPConnection createLDAPConnection()
		throws LDAPException {

		LDAPConnection con = serverSet.getConnection();

		if (startTLS != null) {
			try {
				startTLS.processPreAuthenticatedConnection(con);
			} catch (LDAPException e) {
				con.close();
				throw e;
			}
		}

		return con;
	}
}
