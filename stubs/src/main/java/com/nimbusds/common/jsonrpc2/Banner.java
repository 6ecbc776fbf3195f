/*
 * Stand-in for the shared service library's web service banner
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.jsonrpc2;

/**
 * The plain text banner of a JSON-RPC 2.0 web service: its name, version
 * and methods.
 */
public final class Banner {


	/**
	 * The banner text.
	 */
	private final String text;


	/**
	 * Creates a new banner.
	 *
	 * @param name    The web service name.
	 * @param version The web service version.
	 * @param methods The names of the handled JSON-RPC 2.0 methods.
	 */
	public Banner(final String name, final String version, final String[] methods) {

		StringBuilder sb = new StringBuilder();
		sb.append(name).append(' ').append(version).append("\n\n");
		sb.append("Send JSON-RPC 2.0 requests by HTTP POST. Methods:\n");

		for (String method: methods)
			sb.append("  ").append(method).append('\n');

		text = sb.toString();
	}


	@Override
	public String toString() {

		return text;
	}
}
