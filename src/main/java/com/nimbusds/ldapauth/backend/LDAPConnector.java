package com.nimbusds.ldapauth.backend;

import com.codahale.metrics.MetricSet;
import com.nimbusds.common.config.CustomKeyStoreConfiguration;
import com.nimbusds.common.config.CustomTrustStoreConfiguration;
import com.nimbusds.common.config.LDAPServerConnectionPoolDetails;
import com.nimbusds.common.id.AuthzId;
import com.nimbusds.common.id.Username;
import com.nimbusds.common.ldap.LDAPConnectionException;
import com.nimbusds.common.ldap.LDAPConnectionFactory;
import com.nimbusds.common.ldap.LDAPConnectionPoolMetrics;
import com.nimbusds.common.ldap.LDAPConnectionSecurity;
import com.nimbusds.common.ldap.LDAPServerSetFactory;
import com.nimbusds.common.ldap.PresetLDAPConnectionFactory;
import com.nimbusds.ldap.dnresolver.DNResolveMethod;
import com.nimbusds.ldap.dnresolver.DNSearchException;
import com.nimbusds.ldap.dnresolver.DNSearchRequest;
import com.nimbusds.ldap.dnresolver.DNSearchResult;
import com.nimbusds.ldapauth.Loggers;
import com.nimbusds.ldapauth.config.DNResolution;
import com.nimbusds.ldapauth.config.UserAttributesSpec;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.PLAINBindRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.StartTLSPostConnectProcessor;
import com.unboundid.ldap.sdk.controls.AuthorizationIdentityRequestControl;
import com.unboundid.ldap.sdk.controls.AuthorizationIdentityResponseControl;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

/**
 * The LDAP connector backend. Features LDAP authentication (bind) and LDAP
 * user attribute retrieval (search).
 *
 * <p>Authentication related requests are always fulfilled over dedicated LDAP
 * connections established for each request. Search requests are fulfilled with
 * regular LDAP search operations on a search connection pool.
 */
public class LDAPConnector extends BaseDirectoryConnector {
    
    
    /**
     * The LDAP server details, including url, security, timeout and 
     * connection pooling parameters.
     */
    private final LDAPServerConnectionPoolDetails ldapServer;
    
    
    /**
     * The LDAP user attribute retrieval configuration. If {@code null} the
     * connector is equipped with authentication support only.
     */
    private final UserAttributesSpec userAttributes;
    
    
    /**
     * Processor for transforming the retrieved user attributes into JSON.
     * If {@code null} the connector is equipped with authentication support
     * only.
     */
    private UserAttributesProcessor userAttributesProcessor;

	
    /**
     * The LDAP connector trust store.
     */
    private final CustomTrustStoreConfiguration customTrustStore;

    
    /**
     * The LDAP connector key store.
     */
    private final CustomKeyStoreConfiguration customKeyStore;

	
	/**
	 * The LDAP connection factory.
	 */
	private PresetLDAPConnectionFactory connectionFactory;
	
	
	/**
	 * The LDAP search connection pool.
	 */
	private LDAPConnectionPool searchConnectionPool;
	
	
	/**
	 * Statistics for the LDAP search connection pool.
	 */
	private LDAPConnectionPoolMetrics searchConnectionPoolStats;
    
    
	/**
	 * Creates a new LDAP connector.
	 *
	 * @param ldapServer         The LDAP server details, including url,
	 *                           security, timeout and connection pooling
	 *                           parameters. Must not be {@code null} or have
	 *                           an empty "url".
	 * @param dnResolution       The DN resolution configuration. Must
	 *                           not be {@code null}.
	 * @param userAttributes     The user attributes specification. May be
	 *                           {@code null}, in which case the connector
	 *                           supports user authentication only.
	 * @param customTrustStore   The custom trust store configuration. Must
	 *                           not be {@code null}.
	 * @param customKeyStore     The custom key store configuration. Must
	 *                           not be {@code null}.
	 */
    public LDAPConnector(final LDAPServerConnectionPoolDetails ldapServer,
                         final DNResolution dnResolution,
			 final UserAttributesSpec userAttributes,
			 final CustomTrustStoreConfiguration customTrustStore,
		         final CustomKeyStoreConfiguration customKeyStore) {
        super(dnResolution);
        if (ldapServer == null || ldapServer.url.length == 0)
            throw new IllegalArgumentException("The LDAP server details must not be null");
        this.ldapServer = ldapServer;
        this.userAttributes = userAttributes;
        if (userAttributes != null)
	        userAttributesProcessor = new UserAttributesProcessor(userAttributes);
        if (customTrustStore == null)
	        throw new IllegalArgumentException("The custom trust store must not be null");
        this.customTrustStore = customTrustStore;
        if (customKeyStore == null)
	        throw new IllegalArgumentException("The custom key store must not be null");
        this.customKeyStore = customKeyStore;
    }


	@Override
	public void start()
		throws DirectoryConnectorException {
		
		super.start();
		
		try {
			connectionFactory = new PresetLDAPConnectionFactory(ldapServer,
									    customTrustStore,
									    customKeyStore);
		} catch (LDAPConnectionException e) {
			throw new DirectoryConnectorException(e.getMessage(), e);
		}
		
		try {
			initSearchConnectionPool();
		} catch (Exception e) {
			throw new DirectoryConnectorException("Couldn't create LDAP search connection pool: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Initialises the LDAP search connection pool.
	 *
	 * @throws GeneralSecurityException On a problem initialising the secure
	 *                                  connection context.
	 * @throws LDAPException            On an LDAP problem.
	 */
	private void initSearchConnectionPool()
		throws GeneralSecurityException, LDAPException {
		
		// The search pool exists only for SEARCH resolution. Otherwise it stays null, which
		// getStats, resetStats and shutdown check for, and getUserAttributes refuses to run.
		if (dnResolution.method != DNResolveMethod.SEARCH) {
			// Not needed
			searchConnectionPool = null;
			return;
		}
		
		SocketFactory socketFactory = null;
		StartTLSPostConnectProcessor processor = null;
		
		// SSL wraps the socket in TLS from the start. STARTTLS connects in plain text and upgrades
		// each new pool connection through the post-connect processor. Any other setting leaves
		// both null and connects in plain text.
		if (ldapServer.security.equals(LDAPConnectionSecurity.SSL)) {
			SSLUtil sslUtil = LDAPConnectionFactory.initSecureConnectionContext(customTrustStore, customKeyStore, ldapServer.trustSelfSignedCerts);
			socketFactory = sslUtil.createSSLSocketFactory();
			
		} else if (ldapServer.security.equals(LDAPConnectionSecurity.STARTTLS)) {
			SSLUtil sslUtil = LDAPConnectionFactory.initSecureConnectionContext(customTrustStore, customKeyStore, ldapServer.trustSelfSignedCerts);
			SSLContext sslContext = sslUtil.createSSLContext();
			processor = new StartTLSPostConnectProcessor(sslContext);
		}
		
		LDAPConnectionOptions opts = new LDAPConnectionOptions();
		opts.setConnectTimeoutMillis(ldapServer.connectTimeout);
		
		ServerSet serverSet = LDAPServerSetFactory.create(ldapServer.url,
			ldapServer.selectionAlgorithm, socketFactory, opts);
		
		// Pool connections bind as the configured search user. getUserAttributes also reads
		// entries over this pool, so those reads carry the search user's rights, not the end
		// user's.
		BindRequest bindRequest = new SimpleBindRequest(dnResolution.searchUserDN, dnResolution.searchUserPassword);
		
		// Zero initial connections means building the pool opens no connection. With
		// createIfNecessary set, connections are opened on demand, up to connectionPoolSize kept
		// in the pool.
		final int numInitialConnections = 0;
		searchConnectionPool = new LDAPConnectionPool(
			serverSet, bindRequest, numInitialConnections,
			ldapServer.connectionPoolSize, processor);
		
		searchConnectionPool.setCreateIfNecessary(true);
		searchConnectionPool.setMaxWaitTimeMillis(ldapServer.connectionPoolMaxWaitTime);
		searchConnectionPoolStats = new LDAPConnectionPoolMetrics(searchConnectionPool, "ldapConnector");
	}
	
	
	public DNSearchResult search(final DNSearchRequest request)
		throws DNSearchException {
		
		try {
			// The attribute list "1.1" asks the server for no attributes, so only the DNs of
			// matching entries come back.
			SearchResult searchResult = searchConnectionPool.search(
				request.getBaseDN().toString(),
				request.getScope(),
				request.getFilter(),
				new String[]{"1.1"});
			
			// The array is sized by the entry count, and the loop takes exactly that many entries
			// from the iterator.
			DN[] matches = new DN[searchResult.getEntryCount()];
			
			Iterator<SearchResultEntry> it = searchResult.getSearchEntries().iterator();
			
			for (int i=0; i < searchResult.getEntryCount(); i++) {
				matches[i] = it.next().getParsedDN();
			}
			
			return new DNSearchResult(matches);
		
		} catch (Exception e) {
			
			String msg;
			
			// LDAP failures carry the numeric result code in the message. Other exceptions pass
			// their message through unchanged.
			if (e instanceof LDAPException)
				msg = "LDAP search failed: [" + ((LDAPException) e).getResultCode().intValue() + "] " + e.getMessage();
			else
				msg = e.getMessage();
			
			throw new DNSearchException(msg, e);
		}
	}


	/**
	 * Attempts to authenticate the specified user.
	 *
	 * @param username            The username, not {@code null}.
	 * @param password            The password, not {@code null}.
	 * @param returnLDAPConnection If {@code true} and the LDAP
	 *                            authentication was successful, the
	 *                            authenticated LDAP connection will be
	 *                            returned to the caller in {@link
	 *                            AuthResult#getLDAPConnection}, and should be
	 *                            closed by the caller when no longer needed.
	 *                            If {@code false} the authenticated LDAP
	 *                            connection will be immediately closed.
	 *
	 * @return The result of the authentication attempt.
	 *
	 * @throws DirectoryConnectorException On an LDAP authentication error.
	 */
	private AuthResult authenticateUser(final Username username,
					    final String password,
					    final boolean returnLDAPConnection)
		throws DirectoryConnectorException {

		// This stays null for NONE resolution unless the bind result carries an authorization
		// identity control.
		DN userDN = null;

		BindRequest bindRequest;

		// TEMPLATE and SEARCH do a simple bind with the resolved DN. NONE does a SASL PLAIN bind
		// with an authzId built from the username, and requests the authorization identity control
		// so the server reports who was bound.
		if (dnResolution.method == DNResolveMethod.TEMPLATE || dnResolution.method == DNResolveMethod.SEARCH) {
			// Template or search based DN resolution
			userDN = resolveUserDN(username);
			// A username that doesn't resolve fails without any connection being opened.
			if (userDN == null) {
				return new AuthResult(username, false, "Invalid username");
			}
			bindRequest = new SimpleBindRequest(userDN, password);

		} else if (dnResolution.method == DNResolveMethod.NONE) {
			// Username used uninterpreted for construction of authzIds
			bindRequest = new PLAINBindRequest(new AuthzId(username).toString(), password,
				new AuthorizationIdentityRequestControl());

		} else {
			throw new AssertionError("Unknown DN resolve method");
		}

		LDAPConnection con;

		// Open dedicated connection per authentication request
		try {
			con = connectionFactory.createLDAPConnection();
		} catch (Exception e) {
			throw new DirectoryConnectorException("Couldn't connect to LDAP directory: " + e.getMessage(), e);
		}

		// The connected server is logged only when several URLs are configured, since only then
		// can it differ between requests.
		if (ldapServer.url.length > 1) {
			Loggers.JSON_RPC_LOG.info("Connected to LDAP server " + con.getConnectedAddress() + ":" + con.getConnectedPort());
		}

		BindResult bindResult;

		try {
			bindResult = con.bind(bindRequest);

		} catch (LDAPException e) {

			// close connection on error
			if (returnLDAPConnection) {
				con.close();
			}

			ResultCode code = e.getResultCode();

			if (code == ResultCode.INVALID_CREDENTIALS) {

				String authMessage;

				// A simple bind targets an already resolved DN, so rejected credentials are
				// reported as a bad password. A PLAIN bind can't tell which part was wrong.
				if (bindRequest instanceof SimpleBindRequest)
					authMessage = "Invalid password";
				else
					authMessage = "Invalid username/password";

				AuthResult authResult = new AuthResult(username, false, authMessage);
				// userDN is null here for NONE resolution.
				authResult.setUserDN(userDN);
				return authResult;

			} else {
				throw new DirectoryConnectorException("Couldn't do LDAP bind (authentication): " + e.getMessage(), e);
			}

		} finally {
			// When the caller doesn't want the connection, it is closed right after the bind on
			// every path. The bind result stays usable because it is already held locally.
			if (! returnLDAPConnection) {
				con.close();
			}

		}

		AuthorizationIdentityResponseControl authControl;

		try {
			// The control is null when the server returned none. In that case userDN keeps the
			// resolved DN, or stays null for NONE.
			authControl = AuthorizationIdentityResponseControl.get(bindResult);
		} catch (LDAPException e) {

			// close connection on error
			con.close();

			throw new DirectoryConnectorException("Couldn't get user authzId from bind result: " + e.getMessage(), e);
		}

		if (authControl != null) {

			AuthzId authzId;

			try {
				authzId = AuthzId.parse(authControl.getAuthorizationID());
			} catch (ParseException e) {

				// close connection on error
				con.close();

				throw new DirectoryConnectorException("Couldn't parse user authzId: " + e.getMessage(), e);
			}

			// The server-reported identity overrides any DN resolved locally.
			userDN = authzId.getDN();
		}

		AuthResult result = new AuthResult(username, true, "Success");
		result.setUserDN(userDN);

		// With returnLDAPConnection false, the connection has already been closed in the finally
		// block above.
		if (returnLDAPConnection) {
			// keep open
			result.setLDAPConnection(con);
		}

		return result;
	}
    
    
    @Override
	public AuthResult authenticateUser(final Username username,
	                                   final String password)
		throws DirectoryConnectorException {

		final boolean returnLDAPConnection = false;

		// Passing false closes the connection as soon as the bind completes.
		return authenticateUser(username, password, returnLDAPConnection);
    }
    
    
    @Override
    public AuthGetResult authenticateUserAndGetAttributes(final Username username, 
                                                          final String password, 
                                                          final boolean returnJson2LdapCID)
	    throws DirectoryConnectorException {
	
	    if (userAttributes == null) {
		    throw new DirectoryConnectorException("No configured user attributes for retrieval");
	    }

	    // Passing true keeps the authenticated connection open, so the entry is read with the
	    // user's own bind. Every path below must close it.
	    AuthResult internalAuthResult = authenticateUser(username, password, true);

	    if (! internalAuthResult.isAuthenticated()) {
		    return new AuthGetResult(internalAuthResult);
	    }

	    DN userDN = internalAuthResult.getUserDN();

	    // Return without attributes if no user DN was determined
	    if (userDN == null) {
		    internalAuthResult.getLDAPConnection().close();
		    return new AuthGetResult(internalAuthResult);
	    }

	    Entry ldapEntry;

	    // try-with-resources closes the connection both after the read and before the exception
	    // below propagates.
	    try (LDAPConnection con = internalAuthResult.getLDAPConnection()) {

		    // Get the configured user LDAP attributes
		    ldapEntry = con.getEntry(userDN.toString(), userAttributes.ldapNames);

	    } catch (LDAPException e) {
		    throw new DirectoryConnectorException("Couldn't retrieve user LDAP attributes: " + e.getMessage(), e);
	    }

	    // Transform the retrieved LDAP attributes into JSON
	    Map<String,Object> attributes = userAttributesProcessor.process(ldapEntry);

	    AuthGetResult result = new AuthGetResult(internalAuthResult);
	    result.setUserDN(internalAuthResult.getUserDN());
	    result.setUserAttributes(attributes);

	    return result;
    }
    
    
    @Override
    public AuthGetResult getUserAttributes(final Username username)
	    throws DirectoryConnectorException {
	
	    if (userAttributes == null) {
		    throw new DirectoryConnectorException("No configured user attributes for retrieval");
	    }

	    // Looking up attributes without a password needs the search pool, and that pool exists
	    // only for SEARCH resolution.
	    if (dnResolution.method != DNResolveMethod.SEARCH) {
		    throw new UnsupportedOperationException("User attributes retrieval not supported");
	    }

	    // Resolve DN
	    DN userDN = resolveUserDN(username);

	    if (userDN == null) {
		    // An unknown user yields null rather than an exception.
		    return null; // user not found
	    }

	    Entry ldapEntry;

	    try {
		    // Get the configured user LDAP attributes
		    ldapEntry = searchConnectionPool.getEntry(userDN.toString(), userAttributes.ldapNames);

	    } catch (LDAPException e) {
		    throw new DirectoryConnectorException("Couldn't retrieve user LDAP attributes: " + e.getMessage(), e);
	    }

	    // Transform the retrieved LDAP attributes into JSON
	    Map<String,Object> attributes = userAttributesProcessor.process(ldapEntry);

	    // The result is marked not authenticated because no credentials were checked.
	    AuthGetResult result = new AuthGetResult(username, false);
	    result.setUserDN(userDN);
	    result.setUserAttributes(attributes);

	    return result;
    }
    
    
    @Override
    public MetricSet getStats() {
	    if (searchConnectionPoolStats == null) {
		    return null;
	    }
	    // Return the LDAP search connection pool statistics
	    return searchConnectionPoolStats;
    }


	@Override
	public void resetStats() {
		if (searchConnectionPool == null) {
			return;
		}
		// Reset the LDAP search connection pool statistics
		searchConnectionPool.getConnectionPoolStatistics().reset();
	}
    
    
    @Override
    public void shutdown() {
	    if (searchConnectionPool != null)
		    searchConnectionPool.close();

	    // Clearing the field makes a second call, such as from finalize after an explicit
	    // shutdown, do nothing.
	    searchConnectionPool = null;
    }
    
    
    @Override
    protected void finalize() {
	
	    try {
		    super.finalize();
	    } catch (Throwable e) {
		    System.err.println("LdapAuth: Error during LDAP connector clean up: " + e.getMessage());
	    }
	
	    // This is a fallback for connectors that are never shut down explicitly.
	    shutdown();
    }
}
