/*
 * Stand-in for the shared service library's LDAP connection factory
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.ldap;

import com.nimbusds.common.config.CustomKeyStoreConfiguration;
import com.nimbusds.common.config.CustomTrustStoreConfiguration;
import com.unboundid.util.ssl.JVMDefaultTrustManager;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.TrustStoreTrustManager;

import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * LDAP connection utilities.
 */
public final class LDAPConnectionFactory {


	/**
	 * Returns the password of a store as characters.
	 *
	 * @param password The password, {@code null} if none.
	 *
	 * @return The characters, {@code null} if none.
	 */
	private static char[] toChars(final String password) {

		return password != null ? password.toCharArray() : null;
	}


	/**
	 * Creates the secure context for SSL and StartTLS connections.
	 *
	 * @param customTrustStore     The custom trust store, used where
	 *                             enabled.
	 * @param customKeyStore       The custom key store, used where
	 *                             enabled.
	 * @param trustSelfSignedCerts If {@code true} and no custom trust store
	 *                             is enabled, any certificate is trusted.
	 *
	 * @return The SSL utility.
	 *
	 * @throws GeneralSecurityException If a store couldn't be loaded.
	 */
	public static SSLUtil initSecureConnectionContext(final CustomTrustStoreConfiguration customTrustStore,
							  final CustomKeyStoreConfiguration customKeyStore,
							  final boolean trustSelfSignedCerts)
		throws GeneralSecurityException {

		TrustManager trustManager;

		if (customTrustStore.enable)
			trustManager = new TrustStoreTrustManager(customTrustStore.file, toChars(customTrustStore.password), customTrustStore.type, true);
		else if (trustSelfSignedCerts)
			trustManager = new TrustAllTrustManager();
		else
			trustManager = JVMDefaultTrustManager.getInstance();

		KeyManager keyManager = null;

		if (customKeyStore.enable)
			keyManager = new KeyStoreKeyManager(customKeyStore.file, toChars(customKeyStore.password), customKeyStore.type, null);

		return new SSLUtil(keyManager, trustManager);
	}


	/**
	 * Prevents instantiation.
	 */
	private LDAPConnectionFactory() { }
}
