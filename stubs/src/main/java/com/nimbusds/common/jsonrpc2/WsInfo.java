/*
 * Stand-in for the shared service library's web service information
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.jsonrpc2;

/**
 * The name and version of a web service.
 */
public final class WsInfo {


	/**
	 * The web service name.
	 */
	private final String name;


	/**
	 * The web service version.
	 */
	private final String version;


	/**
	 * Creates a new web service information instance.
	 *
	 * @param name    The web service name.
	 * @param version The web service version.
	 */
	public WsInfo(final String name, final String version) {

		this.name = name;
		this.version = version;
	}


	/**
	 * Returns the web service name.
	 *
	 * @return The name.
	 */
	public String getName() {

		return name;
	}


	/**
	 * Returns the web service version.
	 *
	 * @return The version.
	 */
	public String getVersion() {

		return version;
	}
}
