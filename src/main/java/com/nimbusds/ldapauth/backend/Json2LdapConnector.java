package com.nimbusds.ldapauth.backend;

import com.codahale.metrics.MetricSet;
import com.nimbusds.common.config.Json2LdapDetails;
import com.nimbusds.common.config.LDAPServerDetails;
import com.nimbusds.common.id.AuthzId;
import com.nimbusds.common.id.CID;
import com.nimbusds.common.id.Username;
import com.nimbusds.ldap.dnresolver.DNResolveMethod;
import com.nimbusds.ldap.dnresolver.DNSearchException;
import com.nimbusds.ldap.dnresolver.DNSearchRequest;
import com.nimbusds.ldap.dnresolver.DNSearchResult;
import com.nimbusds.ldapauth.Loggers;
import com.nimbusds.ldapauth.config.DNResolution;
import com.nimbusds.ldapauth.config.UserAttributesSpec;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Directory connector to a JSON-2-LDAP server.
 */
public class Json2LdapConnector extends BaseDirectoryConnector {
	
	/**
	 * The Json2Ldap server details.
	 */
	private final Json2LdapDetails json2ldap;

	
	/**
	 * The LDAP server details. {@code null} for the Json2Ldap default LDAP
	 * server.
	 */
	private final LDAPServerDetails ldapServer;
	
	
	/**
	 * User attributes specification with their JSON and LDAP names. If 
	 * {@code null}, the user attributes retrieval and response transform 
	 * capabilities are not to be assumed for the processor instance.
	 */
	private final UserAttributesSpec userAttributes;

	
	/**
	 * User attributes processor.
	 */
	private UserAttributesProcessor userAttributesProcessor;
	
	
	/**
	 * The JSON-RPC 2.0 client session.
	 */
	private JSONRPC2Session session;
	
	
	/**
	 * The JSON-RPC 2.0 request ID counter.
	 */
	private final AtomicLong reqID = new AtomicLong();
	
	
	/**
	 * Creates a new Json2Ldap connector.
	 * 
	 * @param json2ldap      The Json2Ldap server details. Must not be
	 *                       {@code null}.
	 * @param ldapServer     The LDAP server details. Must not be
	 *                       {@code null} unless the Json2Ldap default LDAP
	 *                       server is used.
	 * @param dnResolution   The user DN resolution configuration. Must not
	 *                       be {@code null}.
	 * @param userAttributes User attributes specification with their JSON 
	 *                       and LDAP names. If {@code null}, attribute 
	 *                       retrieval and response transform will not be 
	 *                       enabled for the connector.
	 */
	public Json2LdapConnector(final Json2LdapDetails json2ldap,
				  final LDAPServerDetails ldapServer,
				  final DNResolution dnResolution,
				  final UserAttributesSpec userAttributes) {
		
		super(dnResolution);
		
		if (json2ldap == null)
			throw new IllegalArgumentException("The Json2Ldap details must not be null");
		this.json2ldap = json2ldap;
		
		// Without the default server, host and port are later taken from the first URL, so at
		// least one URL is required. Any further URLs are not used.
		if ((! json2ldap.useDefaultLDAPServer) && (ldapServer == null || ldapServer.url.length == 0))
			throw new IllegalArgumentException("The LDAP server details must be specified if a non-default server is used");
		this.ldapServer = ldapServer;
		
		this.userAttributes = userAttributes;
		if (userAttributes != null) {
			// The processor exists only when attributes are configured. The attribute methods
			// check userAttributes before they reach it.
			this.userAttributesProcessor = new UserAttributesProcessor(userAttributes);
		}
	}

		
	@Override
	public void start()
		throws DirectoryConnectorException {
		
		super.start();
		
		// The session is created here rather than in the constructor, so send() can only work
		// after start().
		session = new JSONRPC2Session(json2ldap.url);
		
		// These options apply to the HTTP link to Json2Ldap. The LDAP server settings are sent
		// separately, as parameters of each ldap.connect.
		session.getOptions().trustAllCerts(json2ldap.trustSelfSignedCerts);
		session.getOptions().setConnectTimeout(json2ldap.connectTimeout);
		session.getOptions().setReadTimeout(json2ldap.readTimeout);
	}
	
	
	/**
	 * Sends a JSON-RPC 2.0 request to the Json2Ldap server.
	 * 
	 * @param request The JSON-RPC 2.0 request.
	 * 
	 * @return The server response.
	 * 
	 * @throws JSONRPC2SessionException If the response couldn't be 
	 *                                  obtained.
	 */
	private JSONRPC2Response send(final JSONRPC2Request request)
		throws JSONRPC2SessionException {
	
		if (Loggers.JSON_RPC_LOG.isDebugEnabled()) {
			Loggers.JSON_RPC_LOG.debug("Json2Ldap JSON-RPC 2.0 request: " + request);
		}
		
		JSONRPC2Response response = session.send(request);
		
		if (Loggers.JSON_RPC_LOG.isDebugEnabled()) {
			Loggers.JSON_RPC_LOG.debug("Json2Ldap JSON-RPC 2.0 response: " + response);
		}
		
		return response;
	}
	
	
	/**
	 * Applies the LDAP server connection details to the specified 
	 * parameters map.
	 * 
	 * @param params         The parameters map to apply the details to.
	 */
	private void applyLDAPServerConnectionDetails(final Map<String,Object> params) {
		
		// For the default server nothing is added, and Json2Ldap connects to its own configured
		// LDAP server.
		if (! json2ldap.useDefaultLDAPServer) {
		
			// Only the first URL is used. The constructor ensures that it exists.
			params.put("host", ldapServer.url[0].getHost());
			params.put("port", ldapServer.url[0].getPort());
			params.put("security", ldapServer.security.toString());
			params.put("timeout", ldapServer.connectTimeout);
			params.put("trustSelfSignedCerts", ldapServer.trustSelfSignedCerts);
		}
	}
	
	
	/**
	 * Opens a connection to the Json2Ldap server for use in user 
	 * search/authentication using the configured search user as the bind 
	 * identity.
	 * 
	 * @return The Json2Ldap connection ID (CID).
	 * 
	 * @throws JSONRPC2SessionException If the connection couldn't be 
	 *                                  opened.
	 */
	private CID makeSearchConnection()
		throws JSONRPC2SessionException {
		
		Map<String,Object> params = new HashMap<>();
		
		// Default LDAP server?
		if (! json2ldap.useDefaultLDAPServer) {
			applyLDAPServerConnectionDetails(params);
		}
		
		// Search user configured?
		if (dnResolution.searchUserDN != DN.NULL_DN) {
			
			// The search user binds with a simple bind. When this block is skipped, ldap.connect
			// is sent with no bind parameter.
			Map<String, String> bindParams = new HashMap<>();
			bindParams.put("DN", dnResolution.searchUserDN.toString());
			bindParams.put("password", dnResolution.searchUserPassword);
			params.put("simpleBind", bindParams);
		}
		
		// Each request takes the next value of the shared atomic counter, so concurrent calls get
		// distinct IDs starting at 1.
		JSONRPC2Request request = new JSONRPC2Request("ldap.connect", params, reqID.incrementAndGet());
		
		JSONRPC2Response response = send(request);
		
		if (! response.indicatesSuccess()) {
			
			JSONRPC2Error err = response.getError();
			
			String msg = "Json2Ldap ldap.connect (with simple bind as search user) failed: [" + err.getCode() + "] " + err.getMessage();
			
			throw new JSONRPC2SessionException(msg, JSONRPC2SessionException.JSONRPC2_ERROR, err);
		}
		
		try {
			@SuppressWarnings("unchecked")
			Map<String,Object> result = (Map<String,Object>)response.getResult();
			
			// A result that is not a map ends in the catch below and is reported as an unexpected
			// result.
			return new CID((String)result.get("CID"));
			
		} catch (Exception e) {
			String msg = "Unexpected Json2Ldap ldap.connect result: " + e.getMessage();
			throw new JSONRPC2SessionException(msg, JSONRPC2SessionException.UNEXPECTED_RESULT, e);
		}
	}
	
	
	/**
	 * Closes a connection to the Json2Ldap server with the specified 
	 * connection ID (CID).
	 * 
	 * @param cid The Json2Ldap connection ID (CID), {@code null} if not
	 *            applicable.
	 */
	public void closeConnection(final CID cid) {
		
		// Null is accepted, so callers can pass a CID that was never obtained.
		if (cid == null) {
			return;
		}
		
		Map<String,Object> params = new HashMap<>();
		params.put("CID", cid.toString());
		
		JSONRPC2Response response;
		
		// Failures are only logged and never thrown, so this can run in finally blocks without
		// hiding the original error.
		try {
			response = send(new JSONRPC2Request("ldap.close", params, reqID.incrementAndGet()));
		} catch (JSONRPC2SessionException e) {
			Loggers.JSON_RPC_LOG.warn("JSON-RPC 2.0 session exception: " + e.getMessage());
			return;
		}
		
		if (! response.indicatesSuccess()) {
			JSONRPC2Error err = response.getError();
			Loggers.JSON_RPC_LOG.warn("Json2Ldap ldap.close for CID " + cid + " failed: [" + err.getCode() + "] " + err.getMessage());
		}
	}
	
	
	@Override
	public DNSearchResult search(final DNSearchRequest request)
		throws DNSearchException {
		
		CID cid;
		
		try {
			// Every search opens and closes its own connection, so no connection state is shared
			// between searches.
			cid = makeSearchConnection();
			
		} catch (JSONRPC2SessionException e) {
			throw new DNSearchException(e.getMessage(), e);
		}
		
		
		Map<String,Object> params = new HashMap<>();
		params.put("CID", cid.toString());
		params.put("baseDN", request.getBaseDN().toString());
		params.put("scope", request.getScope().toString());
		params.put("filter", request.getFilter().toString());
		// The special attribute list "1.1" asks the LDAP server to return no attributes, because
		// only the entry DNs are needed.
		params.put("attributes", "1.1");
		
		JSONRPC2Response response;
		
		try {
			response = send(new JSONRPC2Request("ldap.search", params, reqID.incrementAndGet()));
			
		} catch (JSONRPC2SessionException e) {
			throw new DNSearchException(e.getMessage(), e);
		} finally {
			// The connection is closed once the response arrives or the send fails, before the
			// response is checked, because nothing more is read over it.
			closeConnection(cid);
		}
		
		if (! response.indicatesSuccess()) {
			JSONRPC2Error err = response.getError();
			throw new DNSearchException("Json2Ldap ldap.search failed: [" + err.getCode() + "] " + err.getMessage(), err);
		}
		
		Map sr; // search result object
		
		try {
			sr = (Map)response.getResult();
			
		} catch (Exception e) {
			
			throw new DNSearchException("Unexpected Json2Ldap ldap.search result: " + e.getMessage(), e);
		}
		
		try {
			// A missing "matches" list or a non-string DN ends in the catch below. An empty list
			// gives a result with no DNs.
			List<Map> entries = (List<Map>)sr.get("matches");
			
			// All matching DNs are returned in server order. Choosing among several is left to the
			// resolver.
			DN[] dns = new DN[entries.size()];
			
			for (int i=0; i < dns.length; i++) {
				Map entry = entries.get(i);
				try {
					dns[i] = new DN((String)entry.get("DN"));
				} catch (LDAPException e) {
					throw new DNSearchException("Bad entry DN", e);
				}
			}
			
			return new DNSearchResult(dns);
			
		} catch (Exception e) {
			
			throw new DNSearchException("Unexpected Json2Ldap ldap.search result: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Attempts to authenticate the specified user.
	 * 
	 * @param username           The username.
	 * @param password           The password.
	 * @param returnJson2LdapCID If {@code true} the Json2Ldap connection
	 *                           is kept open and its CID returned in the
	 *                           result on success, else the connection
	 *                           is closed.
	 * 
	 * @return The authentication response.
	 * 
	 * @throws DirectoryConnectorException On a errors during user DN
	 *                                     resolution or authentication.
	 */
	private AuthResult authenticateUser(final Username username,
		                             final String password,
		                             final boolean returnJson2LdapCID)
		throws DirectoryConnectorException {
			
		DN userDN = null;
		
		Map<String,Object> ldapConnectParams = new HashMap<>();
	
		
		// TEMPLATE and SEARCH bind with the resolved DN. NONE sends the raw username in a plain
		// bind and learns the DN from the returned authzId.
		if (dnResolution.method == DNResolveMethod.TEMPLATE || dnResolution.method == DNResolveMethod.SEARCH) {
		
			userDN = resolveUserDN(username);
			
			// A null DN means the username did not resolve, so no bind is attempted.
			if (userDN == null) {
				// Quickly bail out
				return new AuthResult(username, false, "Invalid username");
			}
			
			Map<String,String> bindParams = new HashMap<>();
			bindParams.put("DN", userDN.toString());
			bindParams.put("password", password);
			
			ldapConnectParams.put("simpleBind", bindParams);
		
		} else if (dnResolution.method == DNResolveMethod.NONE) {
			
			Map<String,Object> bindParams = new HashMap<>();
			bindParams.put("username", username.toString());
			bindParams.put("password", password);
			// Requested because with a plain bind the authzId is the only way to learn the user
			// DN.
			bindParams.put("returnAuthzId", true);
			
			ldapConnectParams.put("plainBind", bindParams);
		
		} else {
			throw new AssertionError("Unknown DN resolve method");
		}
		
		
		// Added after the bind parameters. For the default server this adds nothing.
		applyLDAPServerConnectionDetails(ldapConnectParams);
	
		
		// Send the request
		JSONRPC2Request request = new JSONRPC2Request("ldap.connect", ldapConnectParams, reqID.incrementAndGet());
		
		JSONRPC2Response response;
		
		try {
			response = send(request);
			
		} catch (JSONRPC2SessionException e) {
			throw new DirectoryConnectorException("Couldn't make JSON-RPC 2.0 request to Json2Ldap: " + e.getMessage(), e);
		}
		
		if (! response.indicatesSuccess()) {
			// Unsuccessful authentication?
			JSONRPC2Error err = response.getError();

			// LDAP result code 49: invalid credentials
			if (err.getCode() == ResultCode.INVALID_CREDENTIALS_INT_VALUE) {
				// username / password incorrect, return result without error
				
				String authMessage;
				
				// The message reflects what is known. With a resolved DN only the password can be
				// wrong, while with a plain bind either part may be.
				if (ldapConnectParams.containsKey("simpleBind")) {
					authMessage = "Invalid password";
					
				} else {
					authMessage = "Invalid username/password";
				}
				
				AuthResult authResult = new AuthResult(username, false, authMessage);
				// The DN is null for plain binds. For DN binds it tells the caller which entry was
				// tried.
				authResult.setUserDN(userDN);
				return authResult;
				
			} else {
				// technical error
				throw new DirectoryConnectorException("Json2Ldap ldap.connect error: " + err.getMessage(), err);
			}
		}
		
		// Successful bind
		
		CID cid; // the Json2Ldap CID
		
		try {
			@SuppressWarnings("unchecked")
			Map<String,Object> result = (Map<String,Object>)response.getResult();
			
			cid = new CID((String)result.get("CID"));
			
			// If present, the authzId DN replaces the resolved DN. For NONE it is the only source
			// of the DN.
			if (result.containsKey("authzId") && result.get("authzId") != null) {
				AuthzId authzId = AuthzId.parse((String)result.get("authzId"));
				userDN = authzId.getDN();
			}
			
		} catch (Exception e) {
			String msg = "Unexpected Json2Ldap ldap.connect result: " + e.getMessage();
			throw new DirectoryConnectorException(msg, e);
		}
		
		AuthResult result = new AuthResult(username, true, "Success");
		result.setUserDN(userDN);
		
		// When the CID is returned, the caller owns the open connection and must close it with
		// closeConnection.
		if (returnJson2LdapCID) { 
			
			result.setJson2LdapCID(cid);
			
		} else {
			// close connection immediately if not needed for
			// subsequent operations
			closeConnection(cid);
		}

		return result;
	}
	
	
	@Override
	public AuthResult authenticateUser(final Username username,
		                           final String password)
		throws DirectoryConnectorException {
		
		boolean returnJson2LdapCID = false;
		
		// The plain authentication never keeps the connection open.
		return authenticateUser(username, password, returnJson2LdapCID);
	}
	
	
	@Override
	public AuthGetResult authenticateUserAndGetAttributes(final Username username,
							      final String password,
							      final boolean returnJson2LdapCID)
		throws DirectoryConnectorException {
		
		if (userAttributes == null) {
			throw new DirectoryConnectorException("No configured user attributes for retrieval");
		}
		
		// The connection is always kept here, because ldap.getEntry is sent over the user's own
		// bound connection. It is closed below unless the caller asked for the CID.
		AuthResult internalAuthResult = authenticateUser(username, password, true);
		
		if (! internalAuthResult.isAuthenticated()) {
			return new AuthGetResult(internalAuthResult);
		}
		
		CID cid = internalAuthResult.getJson2LdapCID();
		DN userDN = internalAuthResult.getUserDN();
		
		// Without a DN, as after a plain bind that returned no authzId, no entry can be read, so
		// the result carries no attributes. The kept connection is still handed on or closed.
		if (userDN == null) {
			AuthGetResult result = new AuthGetResult(internalAuthResult);
			if (returnJson2LdapCID)
				result.setJson2LdapCID(cid);
			else
				closeConnection(cid);
			return result;
		}
		
		
		// Make ldap.getEntry request
		
		JSONRPC2Response response;
		
		try {
			Map<String,Object> params = new HashMap<>();
			params.put("CID", cid.toString());
			params.put("DN", userDN.toString());
			params.put("attributes", Arrays.asList(userAttributes.ldapNames));
			
			JSONRPC2Request request = new JSONRPC2Request("ldap.getEntry", params, reqID.incrementAndGet());
			
			response = send(request);
			
		} catch (JSONRPC2SessionException e) {
			// The connection was kept open above, so every failure path here closes it before
			// throwing.
			closeConnection(cid);
			throw new DirectoryConnectorException("Couldn't make JSON-RPC 2.0 request to Json2Ldap: " + e.getMessage(), e);
		}
		
		if (! response.indicatesSuccess()) {
			closeConnection(cid);
			JSONRPC2Error err = response.getError();
			throw new DirectoryConnectorException("Json2Ldap ldap.getEntry error: " + err.getMessage(), err);
		}
		
		Map<String,Object> attributes;
		
		// Extract and process user attributes
		try {
			@SuppressWarnings("unchecked")
			Map<String,Object> entry = (Map<String,Object>)response.getResult();
			
			// Errors while mapping the entry to the configured attributes are reported as an
			// unexpected result.
			attributes = userAttributesProcessor.process(entry);
			
		} catch (Exception e) {
			closeConnection(cid);
			throw new DirectoryConnectorException("Unexpected Json2Ldap ldap.getEntry result: " + e.getMessage(), e);
		}
		
		AuthGetResult result = new AuthGetResult(internalAuthResult);
		// The copy constructor drops the DN, so it is set again here.
		result.setUserDN(internalAuthResult.getUserDN());
		result.setUserAttributes(attributes);
		
		if (returnJson2LdapCID) {
			
			result.setJson2LdapCID(cid);
			
		} else {
			// close connection immediately if not needed for
			// subsequent operations
			closeConnection(cid);
		}
		
		return result;
	}
	
	
	@Override
	public AuthGetResult getUserAttributes(final Username username)
		throws DirectoryConnectorException {
		
		if (userAttributes == null) {
			throw new DirectoryConnectorException("No configured user attributes for retrieval");
		}
		// Only SEARCH is accepted. The entry is read over a search-user connection, because no
		// user password is available.
		if (dnResolution.method != DNResolveMethod.SEARCH) {
			throw new UnsupportedOperationException("User attributes retrieval not supported");
		}
		
		DN userDN = resolveUserDN(username);
		
		if (userDN == null) {
			// A null DN means the user was not found, which the interface reports as a null
			// result.
			return null;
		}
		
		
		CID cid;
		
		try {
			cid = makeSearchConnection();
			
		} catch (JSONRPC2SessionException e) {
			throw new DirectoryConnectorException(e.getMessage(), e);
		}
		
		
		// Make ldap.getEntry request
		
		JSONRPC2Response response;
		
		try {
			Map<String,Object> params = new HashMap<>();
			params.put("CID", cid.toString());
			params.put("DN", userDN.toString());
			params.put("attributes", Arrays.asList(userAttributes.ldapNames));
			
			JSONRPC2Request request = new JSONRPC2Request("ldap.getEntry", params, reqID.incrementAndGet());
			
			response = send(request);
			
		} catch (JSONRPC2SessionException e) {
			throw new DirectoryConnectorException("Couldn't make JSON-RPC 2.0 request to Json2Ldap: " + e.getMessage(), e);
		} finally {
			// The connection is closed as soon as the response arrives, because the attributes are
			// processed from the response alone.
			closeConnection(cid);
		}
		
		if (! response.indicatesSuccess()) {
			JSONRPC2Error err = response.getError();
			throw new DirectoryConnectorException("Json2Ldap ldap.getEntry error: " + err.getMessage(), err);
		}
		
		Map<String,Object> attributes;
		
		// Extract and process user attributes
		try {
			@SuppressWarnings("unchecked")
			Map<String,Object> entry = (Map<String,Object>)response.getResult();
			
			attributes = userAttributesProcessor.process(entry);
			
		} catch (Exception e) {
			throw new DirectoryConnectorException("Unexpected Json2Ldap ldap.getEntry result: " + e.getMessage(), e);
		}
		
		// No password was checked, so the result is marked not authenticated. Only the DN and the
		// attributes are meaningful.
		AuthGetResult result = new AuthGetResult(username, false);
		result.setUserDN(userDN);
		result.setUserAttributes(attributes);
		
		return result;
	}
	
	
	@Override
	public MetricSet getStats() {
		
		// No statistics are collected, and the interface defines null for this case.
		return null;
	}
	
	
	@Override
	public void resetStats() {
		
		// Throws rather than doing nothing, because there are no statistics to reset.
		throw new UnsupportedOperationException("The Json2Ldap connector doesn't support statistics");
	}
	
	
	/**
	 * Nothing is released here. CIDs returned to callers stay open until the callers close them.
	 */
	@Override
	public void shutdown() {
	}
}
