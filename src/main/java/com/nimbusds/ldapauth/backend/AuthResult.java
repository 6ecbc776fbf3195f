package com.nimbusds.ldapauth.backend;

import com.nimbusds.common.id.CID;
import com.nimbusds.common.id.Username;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPConnection;

/**
 * Authentication result. The {@link #isAuthenticated authentication status} is 
 * always known, the user {@link #getUserDN DN} is available only if it has
 * been set.
 */
public class AuthResult {


	/**
	 * The username.
	 */
	private final Username username;


	/**
	 * The authentication status.
	 */
	private final boolean isAuthenticated;


	/**
	 * The authentication result message.
	 */
	private String authMessage;
	
	
	/**
	 * The user DN, may be {@code null}.
	 */
	private DN userDN;
	
	
	/**
	 * Optional LDAP connection to the backend directory used for a 
	 * successful authentication, may be {@code null} if none.
	 */
	private LDAPConnection ldapConnection;

	
	/**
	 * Optional Json2Ldap connection ID (CID) to a backend directory used
	 * for a successful authentication, may be {@code null} if none.
	 */
	private CID json2ldapCID;


	/**
	 * Creates a new authentication result without a message.
	 *
	 * @param username        The username. Must not be {@code null}.
	 * @param isAuthenticated {@code true} if the user has been
	 *                        authenticated, else {@code false}.
	 */
	public AuthResult(final Username username, final boolean isAuthenticated) {

		// Delegates with a null message, so toString leaves out the message part.
		this (username, isAuthenticated, null);
	}


	/**
	 * Creates a new authentication result.
	 *
	 * @param username        The username. Must not be {@code null}.
	 * @param isAuthenticated {@code true} if the user has been
	 *                        authenticated, else {@code false}.
	 * @param authMessage     The authentication result / error message,
	 *                        may be {@code null}.
	 */
	public AuthResult(final Username username,
			  final boolean isAuthenticated,
			  final String authMessage) {

		// Checked here so that both constructors reject a null username. Callers and toString rely
		// on it always being set.
		if (username == null)
			throw new IllegalArgumentException("The username must not be null");

		this.username = username;
		// Only the username and the authentication status are fixed. The message, DN, LDAP
		// connection and CID stay mutable after construction.
		this.isAuthenticated = isAuthenticated;
		this.authMessage = authMessage;
	}


	/**
	 * Returns {@code true} if the user has been authenticated.
	 *
	 * @return {@code true} if the user has been authenticated.
	 */
	public boolean isAuthenticated() {

		return isAuthenticated;
	}


	/**
	 * Sets the authentication result message.
	 *
	 * @param authMessage The authentication result message. May be
	 *                    {@code null} if none.
	 */
	public void setAuthMessage(final String authMessage) {

		this.authMessage = authMessage;
	}


	/**
	 * Gets the authentication result message.
	 *
	 * @return The authentication result message, {@code null} if none.
	 */
	public String getAuthMessage() {

		return authMessage;
	}


	/**
	 * Returns the username.
	 *
	 * @return The username.
	 */
	public Username getUsername() {

		return username;
	}


	/**
	 * Sets the DN of the user.
	 *
	 * @param dn The user DN, {@code null} if none.
	 */
	public void setUserDN(final DN dn) {

		userDN = dn;
	}


	/**
	 * Returns the specified DN of the user.
	 *
	 * @return The user DN, {@code null} if none.
	 */
	public DN getUserDN() {

		return userDN;
	}
	
	
	/**
	 * Sets an LDAP connection to the backend directory that may have been 
	 * used for successful user authentication.
	 * 
	 * @param ldapConnection The LDAP connection, {@code null} if none.
	 */
	public void setLDAPConnection(final LDAPConnection ldapConnection) {
		
		this.ldapConnection = ldapConnection;
	}
	
	
	/**
	 * Returns the LDAP connection to the backend directory that may have
	 * been used for successful user authentication.
	 * 
	 * @return The LDAP connection, {@code null} if none.
	 */
	public LDAPConnection getLDAPConnection() {
		
		return ldapConnection;
	}
	
	
	/**
	 * Sets a Json2Ldap connection ID (CID) to a backend directory that may
	 * have been used for successful user authentication.
	 * 
	 * @param cid The Json2Ldap CID, {@code null} if none.
	 */
	public void setJson2LdapCID(final CID cid) {
		
		json2ldapCID = cid;
	}
	
	
	/**
	 * Returns the Json2Ldap connection ID (CID) to the backend directory 
	 * that may have been used for successful user authentication.
	 * 
	 * @return The Json2Ldap CID, {@code null} if none.
	 */
	public CID getJson2LdapCID() {
		
		return json2ldapCID;
	}


	@Override
	public String toString() {
		
		// Optional parts are appended only when set, for example "username=u1 authenticated=false
		// message=Invalid password". The LDAP connection is never included.
		StringBuilder sb = new StringBuilder();
		sb.append("username=");
		sb.append(getUsername());
		
		if (userDN != null) {
			sb.append(" DN=");
			sb.append(getUserDN());
		}
		
		sb.append(" authenticated=");
		sb.append(isAuthenticated());
		
		if (json2ldapCID != null) {
			sb.append(" CID=");
			sb.append(getJson2LdapCID());
		}
		
		if (authMessage != null) {
			sb.append(" message=");
			sb.append(getAuthMessage());
		}
		
		return sb.toString();
	}
}
