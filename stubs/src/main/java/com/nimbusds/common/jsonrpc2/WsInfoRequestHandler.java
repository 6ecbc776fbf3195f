/*
 * Stand-in for the shared service library's web service information
 * request handler (com.nimbusds.common), written for LdapAuth from its
 * callers.
 */
package com.nimbusds.common.jsonrpc2;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;

/**
 * Handles the "ws.getName" and "ws.getVersion" requests.
 */
public class WsInfoRequestHandler implements RequestHandler {


	/**
	 * The web service information.
	 */
	private WsInfo wsInfo;


	/**
	 * Initialises the handler.
	 *
	 * @param wsInfo The web service information.
	 */
	public void init(final WsInfo wsInfo) {

		this.wsInfo = wsInfo;
	}


	@Override
	public String[] handledRequests() {

		return new String[]{"ws.getName", "ws.getVersion"};
	}


	@Override
	public JSONRPC2Response process(final JSONRPC2Request request, final MessageContext requestCtx) {

		switch (request.getMethod()) {

			case "ws.getName":
				return new JSONRPC2Response(wsInfo.getName(), request.getID());

			case "ws.getVersion":
				return new JSONRPC2Response(wsInfo.getVersion(), request.getID());

			default:
				return new JSONRPC2Response(JSONRPC2Error.METHOD_NOT_FOUND, request.getID());
		}
	}
}
