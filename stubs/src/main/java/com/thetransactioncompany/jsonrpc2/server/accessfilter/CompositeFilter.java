/*
 * Stand-in for the JSON-RPC 2.0 access filter library
 * (com.thetransactioncompany.jsonrpc2.server.accessfilter), which no registry
 * serves, written for LdapAuth from its callers.
 */
package com.thetransactioncompany.jsonrpc2.server.accessfilter;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Access filter for JSON-RPC 2.0 requests by client host address.
 */
public class CompositeFilter {


	/**
	 * The allowed client addresses, {@code null} if any host is allowed.
	 */
	private Set<InetAddress> allowedAddresses;


	/**
	 * Initialises the filter.
	 *
	 * @param config The access filter configuration.
	 *
	 * @throws UnknownHostException If an allowed host name can't be
	 *                              resolved.
	 */
	public void init(final CompositeFilterConfiguration config)
		throws UnknownHostException {

		if (config.hostsAllow.contains("*")) {
			allowedAddresses = null;
			return;
		}

		allowedAddresses = new HashSet<>();

		for (String host: config.hostsAllow) {
			Collections.addAll(allowedAddresses, InetAddress.getAllByName(host));
		}
	}


	/**
	 * Checks whether the client host is allowed.
	 *
	 * @param ctx The request context.
	 *
	 * @return {@code true} if the client host is allowed.
	 */
	private boolean hostAllowed(final MessageContext ctx) {

		if (allowedAddresses == null)
			return true;

		String ip = ctx.getClientInetAddress();

		if (ip == null)
			return false;

		try {
			// An IP literal is parsed, never looked up
			return allowedAddresses.contains(InetAddress.getByName(ip.replace("[", "").replace("]", "")));
		} catch (UnknownHostException e) {
			return false;
		}
	}


	/**
	 * Filters the specified request.
	 *
	 * @param request The JSON-RPC 2.0 request.
	 * @param ctx     The request context.
	 *
	 * @return The access filter result.
	 */
	public AccessFilterResult filter(final JSONRPC2Request request, final MessageContext ctx) {

		if (! hostAllowed(ctx))
			return new AccessFilterResult(AccessDeniedError.HOST_NOT_ALLOWED);

		return AccessFilterResult.ACCESS_GRANTED;
	}
}
