package com.nimbusds.ldapauth.backend;

import com.codahale.metrics.MetricSet;
import com.nimbusds.common.id.Username;
import com.unboundid.ldap.sdk.DN;

/**
 * Directory-driven authentication and user attribute retrieval.
 * 
 * <p>See the subclasses for implementation details.
 */
public interface DirectoryConnector {

	
	/**
	 * Starts this directory connector.
	 * 
	 * @throws DirectoryConnectorException If start failed. In this case the
	 *                                     processor must not be used.
	 */
	public void start()
		throws DirectoryConnectorException;
	
	
	/**
	 * Resolves a user DN from the specified username.
	 * 
	 * @param username The username to to resolve the DN for. Must not be 
	 *                 {@code null}.
	 * 
	 * @return The resolved DN, {@code null} if the username was not
	 *         valid.
	 *
	 * @throws DirectoryConnectorException On a errors during user DN
	 *                                     resolution or authentication.
	 */
	public DN resolveUserDN(final Username username)
		throws DirectoryConnectorException;
	

	/**
	 * Authenticates the specified username / password.
	 *
	 * @param username The username. Must not be {@code null}.
	 * @param password The password. Must not be {@code null}.
	 *
	 * @return The authentication result.
	 *
	 * @throws DirectoryConnectorException On a errors during user DN
	 *                                     resolution or authentication.
	 */
	public AuthResult authenticateUser(final Username username,
		                           final String password)
		throws DirectoryConnectorException;

	
	/**
	 * Attempts to authenticate the specified user with the provided 
	 * credentials and retrieve some user attributes if this succeeds. 
	 * 
	 * <p>If supported by the directory connector, the connection used
	 * for the authentication may be returned as part of the
	 * {@link AuthGetResult authentication result}, for use in subsequent
	 * operations.
	 * 
	 * @param username           The username. Must not be {@code null}.
	 * @param password           The password. Must not be {@code null}.
	 * @param returnConnectionID If supported, indicates if a non-null
	 *                           connection ID shall be returned in the 
	 *                           {@link AuthGetResult authentication 
	 *                           result} if the authentication succeeds. If
	 *                           {@code false} the returned connection ID
	 *                           will be {@code null}.
	 *
	 * @return The authentication result.
	 * 
	 * @throws UnsupportedOperationException If the operation is not 
	 *                                       supported.
	 * @throws DirectoryConnectorException On a errors during user DN
	 *                                     resolution or authentication,
	 *                                     or if no user attributes for
	 *                                     retrieval have been configured.
	 */
	public AuthGetResult authenticateUserAndGetAttributes(final Username username,
							      final String password,
							      final boolean returnConnectionID)
		throws DirectoryConnectorException;
	
	
	/**
	 * Retrieves user attributes. The user is resolved by the specified
	 * username.
	 *
	 * @param username The username. Must not be {@code null}.
	 *
	 * @return The retrieval result, with the retrieved {@link 
	 *         AuthGetResult#getUserAttributes() attributes}, or 
	 *         {@code null} if a user with the specified username wasn't 
	 *         found.
	 *
	 * @throws UnsupportedOperationException If the operation is not 
	 *                                       supported.
	 * @throws DirectoryConnectorException On a errors during user DN
	 *                                     resolution or retrieval, or if
	 *                                     no user attributes for
	 *                                     retrieval have been configured.
	 */
	public AuthGetResult getUserAttributes(final Username username)
		throws DirectoryConnectorException;
	
	
	/**
	 * Gets the directory connector statistics, if supported.
	 * 
	 * @return The statistics, {@code null} if not supported.
	 */
	public MetricSet getStats();


	/**
	 * Resets the directory connector statistics, if supported.
	 */
	public void resetStats();

	
	/**
	 * Shuts down this directory connector.
	 *
	 * @throws DirectoryConnectorException If shutdown failed.
	 */
	public void shutdown()
		throws DirectoryConnectorException;
}
