/*
 * Stand-in for the shared service library's JSON-RPC 2.0 request handler
 * with a lifecycle (com.nimbusds.common), written for LdapAuth from its
 * callers.
 */
package com.nimbusds.common.jsonrpc2;

import com.thetransactioncompany.jsonrpc2.server.RequestHandler;

/**
 * JSON-RPC 2.0 request handler that is started and stopped.
 */
public interface RequestHandlerWithLifecycle extends RequestHandler {


	/**
	 * Starts the handler.
	 *
	 * @throws Exception If the start failed.
	 */
	public void start()
		throws Exception;


	/**
	 * Stops the handler.
	 */
	public void stop();
}
