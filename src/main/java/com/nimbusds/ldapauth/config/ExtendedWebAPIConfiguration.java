package com.nimbusds.ldapauth.config;

import com.nimbusds.common.config.JSONRPC2WebAPIConfiguration;
import com.nimbusds.ldapauth.Loggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

/**
 * Extended web API configuration for LdapAuth.
 */
public class ExtendedWebAPIConfiguration extends JSONRPC2WebAPIConfiguration {

	
	/**
	 * If {@code false} the "user.auth" JSON-RPC 2.0 web service requests
	 * must be blocked by the server.
	 */
	public final boolean allowUserAuthRequests;
	
	
	/**
	 * The default setting for allowing the "user.auth" requests.
	 */
	public static final boolean DEFAULT_ALLOW_USER_AUTH_REQUESTS = true;

	
	/**
	 * If {@code false} the "user.authGet" JSON-RPC 2.0 web service
	 * requests must be blocked by the server.
	 */
	public final boolean allowUserAuthGetRequests;
	
	
	/**
	 * The default setting for allowing the "user.authGet" requests.
	 */
	public static final boolean DEFAULT_ALLOW_USER_AUTH_GET_REQUESTS = true;
	
	
	/**
	 * If {@code false} the "user.get" JSON-RPC 2.0 web service requests
	 * must be blocked by the server.
	 */
	public final boolean allowUserGetRequests;
	
	
	/**
	 * The default setting for allowing the "user.get" requests.
	 */
	public static final boolean DEFAULT_ALLOW_USER_GET_REQUESTS = false;
	
	
	/**
	 * If {@code false} the "user.resolveDN" JSON-RPC 2.0 web service
	 * requests must be blocked by the server.
	 */
	public final boolean allowUserResolveDNRequests;
	
	
	/**
	 * The default setting for allowing the "user.resolveDN" requests.
	 */
	public static final boolean DEFAULT_ALLOW_USER_RESOLVE_DN_REQUESTS = true;
	
	
	/**
	 * The setting for enabling/disabling DN provision in the response to
	 * a "user.authGet" requests, if enabled.
	 */
	public final boolean enableDNProvision;
	
	
	/**
	 * The default setting for allowing DN provision with the
	 * "user.authGet" response.
	 */
	public static final boolean DEFAULT_ENABLE_DN_PROVISION = true;

	
	/**
	 * The setting for enabling/disabling provision of Json2Ldap CID in
	 * the response to a "user.authGet" request, if enabled.
	 */
	public final boolean allowJson2LdapCIDProvision;
	
	
	/**
	 * The default setting for allowing Json2Ldap CID provision with the
	 * "user.authGet" response.
	 */
	public static final boolean DEFAULT_ALLOW_JSON2LDAP_CID_PROVISION = false;

	
	/**
	 * Creates a new extended JSON-RPC 2.0 web API configuration with the
	 * specified property key prefix.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a property format exception.
	 */
	public ExtendedWebAPIConfiguration(final String prefix, final Properties props)
		throws PropertyParseException {
	
		// The base class reads the common web API keys under the same prefix.
		super(prefix, props);
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		// Each flag is optional and falls back to its default when absent. user.auth,
		// user.authGet, user.resolveDN and DN provision are on by default; user.get and CID
		// provision are off.
		allowUserAuthRequests = pr.getOptBoolean(prefix + "allowUserAuthRequests",
				DEFAULT_ALLOW_USER_AUTH_REQUESTS);
		
		allowUserAuthGetRequests = pr.getOptBoolean(prefix + "allowUserAuthGetRequests",
				DEFAULT_ALLOW_USER_AUTH_GET_REQUESTS);
		
		// Together with allowUserAuthGetRequests, this decides whether Configuration parses the
		// user attribute mappings at all.
		allowUserGetRequests =  pr.getOptBoolean(prefix + "allowUserGetRequests",
				DEFAULT_ALLOW_USER_GET_REQUESTS);
		
		allowUserResolveDNRequests = pr.getOptBoolean(prefix + "allowUserResolveDNRequests",
				DEFAULT_ALLOW_USER_RESOLVE_DN_REQUESTS);
		
		enableDNProvision = pr.getOptBoolean(prefix + "enableDNProvision",
				DEFAULT_ENABLE_DN_PROVISION);
		
		allowJson2LdapCIDProvision = pr.getOptBoolean(prefix + "allowJson2LdapCIDProvision",
				DEFAULT_ALLOW_JSON2LDAP_CID_PROVISION);
	}
	
	
	@Override
	public void log() {
		
		super.log();
		
		Loggers.MAIN_LOG.info("LdapAuth web API allows \"user.auth\" requests: " + allowUserAuthRequests);
		
		Loggers.MAIN_LOG.info("LdapAuth web API allows \"user.authGet\" requests: " + allowUserAuthGetRequests);
		
		Loggers.MAIN_LOG.info("LdapAuth web API allows \"user.get\" requests: " + allowUserGetRequests);
		
		Loggers.MAIN_LOG.info("LdapAuth web API allows \"user.resolveDN\" requests: " + allowUserResolveDNRequests);
		
		// DN provision is logged only when a request type that can return it is allowed.
		if (allowUserAuthGetRequests || allowUserGetRequests)
			Loggers.MAIN_LOG.info("LdapAuth web API enables user DN provision: " + enableDNProvision);
		
		// CID provision applies only to user.authGet responses, so it is logged only when those
		// are allowed.
		if (allowUserAuthGetRequests)
			Loggers.MAIN_LOG.info("LdapAuth web API allows Json2Ldap CID provision: " + allowJson2LdapCIDProvision);
	}
}
