package com.nimbusds.ldapauth.backend;

import com.nimbusds.common.id.Username;

import java.util.Map;

/**
 * Extended authentication result for operations that also retrieve user 
 * attributes.
 */
public class AuthGetResult extends AuthResult {
	
	
	/**
	 * A map with the user attributes. 
	 */
	private Map<String,Object> userAttributes;
	
	
	/**
	 * Creates a new extended authentication result.
	 *
	 * @param username        The username. Must not be {@code null}.
	 * @param isAuthenticated {@code true} if the user has been
	 *                        authenticated, else {@code false}.
	 */
	public AuthGetResult(final Username username, final boolean isAuthenticated) {
		super(username, isAuthenticated);
	}
	
	
	/**
	 * Creates a new extended authentication result with a message.
	 *
	 * @param username        The username. Must not be {@code null}.
	 * @param isAuthenticated {@code true} if the user has been
	 *                        authenticated, else {@code false}.
	 * @param authMessage     The authentication result / error message,
	 *                        may be {@code null}.
	 */
	public AuthGetResult(final Username username, 
			     final boolean isAuthenticated, 
			     final String authMessage) {
		
		super(username, isAuthenticated, authMessage);
	}
	
	
	/**
	 * Creates a new extended authentication result based on the specified
	 * standard authentication result.
	 *
	 * @param authResult The basic authentication result.
	 */
	public AuthGetResult(final AuthResult authResult) {
		// Only the username, status and message are copied. The user DN, LDAP connection and
		// Json2Ldap CID of the given result are not carried over, so the caller must set them
		// again.
		this(authResult.getUsername(), authResult.isAuthenticated(), authResult.getAuthMessage());
	}

	
	/**
	 * Sets the user attributes.
	 *
	 * @param userAttributes The user attributes map, {@code null} if none.
	 */
	public void setUserAttributes(final Map<String,Object> userAttributes) {
		// The map is stored as given, not copied, so later changes to it show through
		// getUserAttributes.
		this.userAttributes = userAttributes;
	}
	
	
	/**
	 * Gets the user attributes.
	 *
	 * @return The user attributes map, {@code null} if none.
	 */
	public Map<String,Object> getUserAttributes() {
		return userAttributes;
	}
}
