package com.nimbusds.ldapauth.config;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.CustomKeyStoreConfiguration;
import com.nimbusds.common.config.CustomTrustStoreConfiguration;
import com.nimbusds.common.config.Json2LdapDetails;
import com.nimbusds.common.config.LDAPServerConnectionPoolDetails;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.ldapauth.Loggers;
import com.nimbusds.ldapauth.backend.AuthBackendType;
import com.thetransactioncompany.jsonrpc2.server.accessfilter.CompositeFilterConfiguration;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

/**
 * LdapAuth configuration.
 */
public class Configuration implements LoggableConfiguration {


	/**
	 * The default system property name prefix.
	 */
	public static final String DEFAULT_PREFIX = "ldapAuth.";


	/**
	 * Limits for IP address access.
	 */
	public final CompositeFilterConfiguration access;


	/**
	 * The extended web API configuration.
	 */
	public final ExtendedWebAPIConfiguration api;


	/**
	 * The authentication realm.
	 */
	public final String authRealm;
	
	
	/**
	 * The authentication backend.
	 */
	public final AuthBackendType authBackend;



	/**
	 * Details of the Json2Ldap service, null if not used.
	 */
	public final Json2LdapDetails json2ldap;
	
	
	/**
	 * The LDAP server connection pool.
	 */
	public final LDAPServerConnectionPoolDetails ldapServer;
	
	
	/**
	 * The DN resolution details.
	 */
	public final DNResolution dnResolution;
	
	
	/**
	 * The LDAP user attributes specification, null if "user.get" and
	 * "user.authGet" requests are not allowed.
	 */
	public final UserAttributesSpec userAttributes;
	
	
	/**
	 * The custom trust store configuration.
	 */
	public final CustomTrustStoreConfiguration customTrustStore;
	
	
	/**
	 * The custom key store configuration.
	 */
	public final CustomKeyStoreConfiguration customKeyStore;


	/**
	 * Creates a new configuration loaded from the specified properties.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a configuration exception.
	 */
	public Configuration(final String prefix, final Properties props)
		throws ConfigurationException {
		
		// Scalar settings are read through this retriever, while each nested configuration reads
		// its own keys from the raw properties.
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			// Every nested configuration gets its own sub-prefix. For example, the default prefix
			// gives keys starting with "ldapAuth.access.".
			access = new CompositeFilterConfiguration(prefix + "access.", props);
			
			api = new ExtendedWebAPIConfiguration(prefix + "api.", props);
			
			// A missing authRealm becomes an empty string, never null, so log() can test it with
			// isEmpty().
			authRealm = pr.getOptString(prefix + "authRealm", "").trim();
			
			authBackend = pr.getEnum(prefix + "authBackend", AuthBackendType.class);
			
			// Both json2ldap and ldapServer are final, so every branch must assign each of them
			// exactly once. ldapServer is null only for JSON2LDAP with the default LDAP server.
			switch (authBackend) {
				
				case LDAP:
					json2ldap = null;
					ldapServer = new LDAPServerConnectionPoolDetails(prefix + "ldapServer.", props);
					break;
				
				case JSON2LDAP:
					json2ldap = new Json2LdapDetails(prefix + "json2ldap.", props);
					
					// With the default LDAP server, no "ldapServer." keys are read, and ldapServer
					// is left null.
					if (json2ldap.useDefaultLDAPServer)
						ldapServer = null;
					else
						ldapServer = new LDAPServerConnectionPoolDetails(prefix + "ldapServer.", props);
					break;
					
				// This is reached only if AuthBackendType gains a constant that is not handled
				// above.
				default:
					throw new PropertyParseException("Unsupported auth backend",
						prefix + "authBackend", authBackend.toString());
			}
			
			// DN resolution settings are required whichever backend is chosen.
			dnResolution = new DNResolution(prefix + "dnResolution.", props);
			
			// This depends on api being parsed first. When neither user.get nor user.authGet is
			// allowed, "userAttributes." keys are ignored and the field is null.
			if (! api.allowUserAuthGetRequests && ! api.allowUserGetRequests) {
				userAttributes = null;
			} else {
				userAttributes = new UserAttributesSpec(prefix + "userAttributes.", props);
			}
			
			customTrustStore = new CustomTrustStoreConfiguration(prefix + "customTrustStore.", props);
			
			customKeyStore = new CustomKeyStoreConfiguration(prefix + "customKeyStore.", props);
			
		} catch (PropertyParseException e) {
			
			// The key and value are appended when the exception carries a key, e.g. "...:
			// ldapAuth.authBackend: FOO".
			String msg = e.getMessage();
			
			if (e.getPropertyKey() != null)
				msg = msg + ": " + e.getPropertyKey() + ": " + e.getPropertyValue();
			
			throw new ConfigurationException("Bad LdapAuth configuration: " + msg);
		}
	}
	
	
	/**
	 * Creates a new configuration loaded from the specified properties
	 * and with a default "ldapAuth." property prefix.
	 *
	 * @param props The properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a configuration exception.
	 */
	public Configuration(final Properties props)
		throws ConfigurationException {
		
		this(DEFAULT_PREFIX, props);
	}
	
	
	@Override
	public void log() {
	
		access.log();
		
		api.log();
		
		// An empty realm is reported as undefined rather than as a blank name.
		if (authRealm.isEmpty())
			Loggers.MAIN_LOG.info("Authenticating realm: undefined");
		else
			Loggers.MAIN_LOG.info("Authenticating realm: " + authRealm);
		
		if (authBackend == AuthBackendType.JSON2LDAP) {
			Loggers.MAIN_LOG.info("Authenticating backend: JSON2LDAP");
			json2ldap.log();
			
			// These null guards mirror the constructor: ldapServer is null exactly when JSON2LDAP
			// uses the default server.
			if (! json2ldap.useDefaultLDAPServer)
				ldapServer.log();
			
		} else if (authBackend == AuthBackendType.LDAP) {
			Loggers.MAIN_LOG.info("Authenticating backend: LDAP");
			ldapServer.log();
		}
		
		dnResolution.log();
		
		// This must match the constructor's condition, or userAttributes.log() is called on null.
		if (api.allowUserAuthGetRequests || api.allowUserGetRequests)
			userAttributes.log();
		
		customTrustStore.log();
		
		customKeyStore.log();
	}
}
