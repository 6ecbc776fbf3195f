package com.nimbusds.ldapauth.backend;

/**
 * Directory connector exception.
 */
public class DirectoryConnectorException extends Exception {
	
	
	/**
	 * Creates a new directory connector exception with the specified
	 * message.
	 *
	 * @param message The exception message.
	 */
	public DirectoryConnectorException(final String message) {
	
		super(message);
	}


	/**
	 * Creates a new directory connector exception with the specified
	 * message and cause.
	 *
	 * @param message The exception message.
	 * @param cause   The exception cause.
	 */
	public DirectoryConnectorException(final String message, final Throwable cause) {
	
		// Keeps the cause, so the underlying session, search or resolver error stays in the stack
		// trace.
		super(message, cause);
	}
}
