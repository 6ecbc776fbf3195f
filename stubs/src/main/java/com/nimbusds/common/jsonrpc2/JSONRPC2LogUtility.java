/*
 * Stand-in for the shared service library's JSON-RPC 2.0 log utility
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.jsonrpc2;

import com.thetransactioncompany.jsonrpc2.JSONRPC2ParamsType;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON-RPC 2.0 log utilities.
 */
public final class JSONRPC2LogUtility {


	/**
	 * Returns the specified request as a string with the value of every
	 * "password" parameter masked.
	 *
	 * @param request The JSON-RPC 2.0 request.
	 *
	 * @return The request string.
	 */
	public static String hidePassword(final JSONRPC2Request request) {

		if (request.getParamsType() != JSONRPC2ParamsType.OBJECT)
			return request.toString();

		Map<String,Object> params = new HashMap<>(request.getNamedParams());

		params.replaceAll((name, value) -> name.equals("password") ? "******" : value);

		return new JSONRPC2Request(request.getMethod(), params, request.getID()).toString();
	}


	/**
	 * Prevents instantiation.
	 */
	private JSONRPC2LogUtility() { }
}
