package com.nimbusds.ldapauth;

import com.codahale.metrics.MetricSet;
import com.nimbusds.common.id.Username;
import com.nimbusds.common.jsonrpc2.LoggingWsDetector;
import com.nimbusds.ldap.dnresolver.DNResolveMethod;
import com.nimbusds.ldapauth.backend.AuthBackendType;
import com.nimbusds.ldapauth.backend.AuthGetResult;
import com.nimbusds.ldapauth.backend.AuthResult;
import com.nimbusds.ldapauth.backend.DirectoryConnector;
import com.nimbusds.ldapauth.backend.DirectoryConnectorException;
import com.nimbusds.ldapauth.backend.Json2LdapConnector;
import com.nimbusds.ldapauth.backend.LDAPConnector;
import com.nimbusds.ldapauth.config.Configuration;
import com.nimbusds.ldapauth.util.MetricUtils;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParamsType;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;
import com.thetransactioncompany.jsonrpc2.util.NamedParamsRetriever;
import com.unboundid.ldap.sdk.DN;

import java.util.HashMap;
import java.util.Map;

/**
 * LdapAuth service request handler.
 */
class LdapAuthRequestHandler implements RequestHandler {
	
	
	/**
	 * The supported JSON-RPC 2.0 methods.
	 */
	public static final String[] HANDLED_REQUESTS = new String[] {
		"user.auth",
		"user.get",
		"user.authGet",
		"user.resolveDN",
		"realm.get",
		"monitor.directoryConnector.getStats",
		"monitor.directoryConnector.resetStats",
		"monitor.usage.getStats"
	};
	
	
	/**
	 * The configuration.
	 */
	private Configuration config;
	
	
	/**
	 * The directory connector (LDAP or Json2Ldap).
	 */
	private DirectoryConnector dirConnector;
	
	
	/**
	 * The usage meters.
	 */
	private UsageMeters usageMeters;


	/**
	 * Initialises the LdapAuth service request handler.
	 *
	 * @param config The LdapAuth configuration.
	 *
	 * @throws IllegalArgumentException If starting the directory
	 *                                  connector failed.
	 */
	public void init(final Configuration config) {

		// This must be set before the switch, because detectAndLogJson2Ldap reads
		// config.authBackend and config.json2ldap.
		this.config = config;
		
		// The meters are created anew on each init, so counts start from zero.
		usageMeters = new UsageMeters();
		
		switch (config.authBackend) {
		
			case LDAP:
				dirConnector = new LDAPConnector(config.ldapServer,
								 config.dnResolution, 
								 config.userAttributes,
								 config.customTrustStore,
								 config.customKeyStore);
				break;
				
			case JSON2LDAP:
				dirConnector = new Json2LdapConnector(config.json2ldap, 
								      config.ldapServer, 
								      config.dnResolution, 
								      config.userAttributes);
				
				// The detector runs on its own thread, so a slow or unreachable Json2Ldap endpoint
				// does not block init. Its outcome is only logged and does not affect startup.
				detectAndLogJson2Ldap();
				break;
				
			default:
				// This is reached only if a backend type exists that has no connector branch here.
				throw new AssertionError("Unknown auth backend type: " + config.authBackend);
		}
		
		try {
			// A start failure is rethrown as IllegalArgumentException. LdapAuthService.start lets
			// it propagate, and the servlet then fails init.
			dirConnector.start();
		} catch (DirectoryConnectorException e) {
			String msg = "Couldn't start " + config.authBackend + " connector: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new IllegalArgumentException(msg, e);
		}
	}
	
	
	/**
	 * Attempts to detect an active Json2Ldap instance and log its
	 * version info asynchronously.
	 */
	private void detectAndLogJson2Ldap() {
	
		// This guard keeps the method a no-op for other backends. Today it is called only from the
		// JSON2LDAP branch.
		if (config.authBackend != AuthBackendType.JSON2LDAP)
			return;
		
		LoggingWsDetector detector = new LoggingWsDetector(config.json2ldap.url, "Json2Ldap", Loggers.MAIN_LOG);
		// Certificate trust and timeouts follow the Json2Ldap connection settings, so detection
		// reaches the service the same way the connector does.
		detector.getSession().getOptions().trustAllCerts(config.json2ldap.trustSelfSignedCerts);
		detector.getSession().getOptions().setConnectTimeout(config.json2ldap.connectTimeout);
		detector.getSession().getOptions().setReadTimeout(config.json2ldap.readTimeout);
		new Thread(detector).start();
	}
	

	@Override
	public String[] handledRequests() {
		return HANDLED_REQUESTS;
	}
	
	
	/**
	 * Handles the specified directory connector exception.
	 *
	 * @param exception The directory connector exception to handle.
	 *
	 * @return The JSON-RPC 2 service exception.
	 */
	private JSONRPC2Error handleDirectoryConnectorException(final DirectoryConnectorException exception)  {
		
		// The level is warn either way. The stack trace is added only when debug is enabled.
		if (Loggers.JSON_RPC_LOG.isDebugEnabled())
			Loggers.JSON_RPC_LOG.warn("Directory exception: " + exception.getMessage(), exception);
		else
			Loggers.JSON_RPC_LOG.warn("Directory exception: " + exception.getMessage());
		
		String details = null;
		// The backend message goes to the client only when exposeExceptions is set; otherwise the
		// error data is null.
		if (config.api.exposeExceptions) {
			details = exception.getMessage();
		}
		
		// process counts this code as a server error.
		return LdapAuthError.AUTH_BACKEND.toJSONRPC2Error(details);
	}
	
	
	/**
	 * The "user.auth" handler.
	 *
	 * @param params The contained named parameters.
	 *
	 * @return {@code true} if the user credentials were accepted by 
	 *         the server.
	 *
	 * @throws JSONRPC2Error On a JSON-RPC 2 service exception or a
	 *                       directory service exception.
	 */
	protected boolean authenticateUser(final NamedParamsRetriever params)
		throws JSONRPC2Error {
		
		// Parameters are read before the permission check, so a request missing a parameter gets a
		// parameter error rather than USER_AUTH_DENIED.
		Username username = new Username(params.getString("username"));
		String password   = params.getString("password");
		
		if (! config.api.allowUserAuthRequests) {
			throw LdapAuthError.USER_AUTH_DENIED.toJSONRPC2Error();
		}
		
		AuthResult result;
		
		try {
			result = dirConnector.authenticateUser(username, password);
			
		} catch (DirectoryConnectorException e) {
		
			throw handleDirectoryConnectorException(e);
		}
		
		// Bad credentials give a normal false result here, unlike user.authGet, which returns
		// BAD_CREDENTIALS.
		if (result.isAuthenticated())
			usageMeters.successfulAuthRequests.mark();
		else
			usageMeters.badAuthRequests.mark();
		
		Loggers.JSON_RPC_LOG.info("user.auth: " + result);
		
		return result.isAuthenticated();
	}
	
	
	/**
	 * The "user.authGet" handler.
	 *
	 * @param params The contained named parameters.
	 *
	 * @return The result for a successfully authenticated user.
	 *
	 * @throws JSONRPC2Error On bad credentials or a directory service
	 *                       exception.
	 */
	protected Map<String, Object> authenticateAndGetUser(final NamedParamsRetriever params)
		throws JSONRPC2Error {
		
		Username username  = new Username(params.getString("username"));
		String password    = params.getString("password");
		boolean returnJson2LdapCID = params.getOptBoolean("returnJson2LdapCID", false);

		if (! config.api.allowUserAuthGetRequests) {
			throw LdapAuthError.USER_AUTH_GET_DENIED.toJSONRPC2Error();
		}
		
		// The backend check comes before the permission check, so a non-Json2Ldap backend reports
		// "not supported" even when provisioning is also disallowed.
		if (returnJson2LdapCID && config.authBackend != AuthBackendType.JSON2LDAP) {
			throw LdapAuthError.JSON2LDAP_NOT_SUPPORTED.toJSONRPC2Error();
		}
		
		if (returnJson2LdapCID && ! config.api.allowJson2LdapCIDProvision) {
			throw LdapAuthError.JSON2LDAP_DENIED.toJSONRPC2Error();
		}
		
		AuthGetResult result;
		
		try {
			result = dirConnector.authenticateUserAndGetAttributes(username, password, returnJson2LdapCID);
			
		} catch (DirectoryConnectorException e) {
		
			throw handleDirectoryConnectorException(e);
		}
		
		// A failed login is an error response, so attributes are never returned for bad
		// credentials.
		if (! result.isAuthenticated()) {
			usageMeters.badAuthRequests.mark();
			Loggers.JSON_RPC_LOG.info("user.authGet: " + result);
			throw LdapAuthError.BAD_CREDENTIALS.toJSONRPC2Error();
		}
		
		// Success
		
		Map<String,Object> output = new HashMap<>();
		
		// With DN provisioning on, the "DN" key is always present and is null when no DN is known.
		if (config.api.enableDNProvision) {
			if (result.getUserDN() != null)
				output.put("DN", result.getUserDN().toString());
			else
				output.put("DN", null);
		}
		
		output.put("attributes", result.getUserAttributes());
		
		if (returnJson2LdapCID) {
			// Provision the service URL and Json2Ldap connection identifier
			Map<String,String> json2ldapDetails = new HashMap<>();
			json2ldapDetails.put("URL", config.json2ldap.url.toString());
			// The "CID" key is always present when requested, with null if the connector returned
			// none.
			if (result.getJson2LdapCID() != null)
				json2ldapDetails.put("CID", result.getJson2LdapCID().toString());
			else
				json2ldapDetails.put("CID", null);
			output.put("Json2Ldap", json2ldapDetails);
		}
		
		// The success meter is marked only once the output has been built without error.
		usageMeters.successfulAuthRequests.mark();
		Loggers.JSON_RPC_LOG.info("user.authGet: " + result);
		
		return output;
	}
	
	
	/**
	 * The "user.get" handler.
	 *
	 * @param params The contained named parameters.
	 *
	 * @return The result, {@code null} for a non-existing user.
	 *
	 * @throws JSONRPC2Error If the operation is not permitted or on a
	 *                       directory service exception.
	 */
	protected Map<String, Object> getUser(final NamedParamsRetriever params)
		throws JSONRPC2Error {
		
		Username username  = new Username(params.getString("username"));
		
		if (! config.api.allowUserGetRequests) {
			throw LdapAuthError.USER_GET_DENIED.toJSONRPC2Error();
		}
		
		// Attribute retrieval by username requires search-based DN resolution.
		if (config.dnResolution.method != DNResolveMethod.SEARCH) {
			throw LdapAuthError.USER_GET_NOT_SUPPORTED.toJSONRPC2Error();
		}
		
		AuthGetResult result;
		
		try {
			result = dirConnector.getUserAttributes(username);
			
		} catch (DirectoryConnectorException e) {
		
			throw handleDirectoryConnectorException(e);
		}
		
		// A null result means the username is unknown. This is a success response with a null
		// result, not an error.
		if (result == null) {
			Loggers.JSON_RPC_LOG.info("user.get: No such username");
			return null;
		}
		
		// Success
		
		Map<String,Object> output = new HashMap<>();
		
		if (config.api.enableDNProvision) {
			if (result.getUserDN() != null)
				output.put("DN", result.getUserDN().toString());
			else
				output.put("DN", null);
		}
		
		output.put("attributes", result.getUserAttributes());
		
		Loggers.JSON_RPC_LOG.info("user.get: " + result);
		
		return output;
	}
	
	
	/**
	 * The "user.resolveDN" handler. Requires that 
	 * {@code config.dnResolution.method=search}.
	 *
	 * @param params The contained named parameters.
	 *
	 * @return The result.
	 *
	 * @throws JSONRPC2Error On a JSON-RPC 2 service exception or a
	 *                       directory connector exception.
	 */
	protected String resolveUserDN(final NamedParamsRetriever params)
		throws JSONRPC2Error {
		
		Username username  = new Username(params.getString("username"));
		
		if (! config.api.allowUserResolveDNRequests) {
			throw LdapAuthError.USER_RESOLVE_DN_DENIED.toJSONRPC2Error();
		}
		
		if (config.dnResolution.method != DNResolveMethod.SEARCH) {
			throw LdapAuthError.DN_RESOLUTION_NOT_SUPPORTED.toJSONRPC2Error();
		}
		
		DN dn;
		
		try {
			dn = dirConnector.resolveUserDN(username);
			
		} catch (DirectoryConnectorException e) {
		
			throw handleDirectoryConnectorException(e);
		}
		
		// An unknown username is also a success, with a null result.
		if (dn != null) {
			Loggers.JSON_RPC_LOG.info("user.resolveDN: " + dn);
			return dn.toString(); // success
		}
		
		Loggers.JSON_RPC_LOG.info("user.resolveDN: No such username");
		
		return null; // success
	}
	
	
	/**
	 * The "monitor.directoryConnector.getStats" handler.
	 *
	 * @return The directory connector stats.
	 *
	 * @throws JSONRPC2Error If not supported by the directory 
	 *                       connector.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String,Object> getDirectoryConnectorStats()
		throws JSONRPC2Error {
		
		MetricSet ms = dirConnector.getStats();
		
		// A null MetricSet means the connector keeps no stats.
		if (ms == null)
			throw LdapAuthError.CONNECTOR_STATS_NOT_SUPPORTED.toJSONRPC2Error();
		
		return MetricUtils.toJSONObject(ms);
	}
	
	
	/**
	 * The "monitor.directoryConnector.resetStats" handler.
	 *
	 * @throws JSONRPC2Error If not supported by the directory 
	 *                       connector.
	 */
	protected void resetDirectoryConnectorStats()
		throws JSONRPC2Error {
		
		try {
			// The connector signals missing stats support by throwing
			// UnsupportedOperationException.
			dirConnector.resetStats();
			
		} catch (UnsupportedOperationException e) {
		
			throw LdapAuthError.CONNECTOR_STATS_NOT_SUPPORTED.toJSONRPC2Error();
		}
	}


	/**
	 * The "monitor.usage.getStats" handler.
	 * 
	 * @return The usage stats.
	 */
	protected Map<String,Object> getUsageStats() {

		return usageMeters.toJSONObject();
	}


	/**
	 * Processes the specified JSON-RPC 2.0 request. This is the main
	 * processing method of the LdapAuth service request handler.
	 * 
	 * @param request    The JSON-RPC 2.0 request. Must not be
	 *                   {@code null}.
	 * @param requestCtx Additional context information for this 
	 *                   request. Not used.
	 *
	 * @return A JSON-RPC 2.0 success response for the specified
	 *         request, an appropriate error response otherwise.
	 */
	@Override
	public JSONRPC2Response process(final JSONRPC2Request request, final MessageContext requestCtx) {
		
		String method = request.getMethod();
		Object id = request.getID();
		
		
		// Get named parameters
		NamedParamsRetriever params;
		
		JSONRPC2ParamsType type = request.getParamsType();
		
		// Only named parameters are accepted. No params is treated as an empty map, so optional
		// parameters take their defaults and required ones fail as missing.
		if (type == JSONRPC2ParamsType.OBJECT) {
			params = new NamedParamsRetriever(request.getNamedParams());
		} else if (type == JSONRPC2ParamsType.NO_PARAMS) {
			params = new NamedParamsRetriever(new HashMap<String,Object>());
		} else {
			return new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS.appendMessage(": Positional parameters not accepted"), id);
		}
		
		// Process request
		
		Object result = null;
		
		try {
			// Use fully-qualified method names
			switch (method) {
			
				case "user.auth":
					result = authenticateUser(params);
					break;

				case "user.get":
					result = getUser(params);
					break;

				case "user.authGet":
					result = authenticateAndGetUser(params);
					break;

				case "user.resolveDN":
					result = resolveUserDN(params);
					break;

				case "realm.get":
					// No permission flag guards realm.get.
					result = config.authRealm;
					break;

				case "monitor.directoryConnector.getStats":
					result = getDirectoryConnectorStats();
					break;

				case "monitor.directoryConnector.resetStats":
					// result stays null, so the success response carries a null result.
					resetDirectoryConnectorStats();
					break;
					
				case "monitor.usage.getStats":
					result = getUsageStats();
					break;
					
				default:
					return new JSONRPC2Response(JSONRPC2Error.METHOD_NOT_FOUND, id);
			}
			
		} catch (JSONRPC2Error e) {
		
			// Only backend failures and internal errors count as server errors. Denials, bad
			// credentials and parameter errors do not.
			if (LdapAuthError.AUTH_BACKEND.code == e.getCode() || JSONRPC2Error.INTERNAL_ERROR.getCode() == e.getCode()) 
				usageMeters.serverErrors.mark();
			
			// Only JSONRPC2Error is caught here. Other exceptions propagate to
			// LdapAuthService.process.
			return new JSONRPC2Response(e, id);
		}
		
		
		// Build response
		
		return new JSONRPC2Response(result, id);
	}


	/**
	 * Shuts down the request handler. Called by the LdapAuth service when
	 * it stops.
	 */
	public void shutdown() {

		Loggers.MAIN_LOG.info("Shutting down directory connector...");
                
                try {
                        // A shutdown failure is logged, not rethrown, so the dispatcher's shutdown
                        // completes.
                        dirConnector.shutdown();
                } catch (DirectoryConnectorException e) {
                
			Loggers.MAIN_LOG.error("Directory connector shutdown error: " + e.getMessage(), e);
                }
	}
}
