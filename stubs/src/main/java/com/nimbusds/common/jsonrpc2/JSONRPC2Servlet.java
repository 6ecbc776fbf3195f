/*
 * Stand-in for the shared service library's JSON-RPC 2.0 servlet
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.jsonrpc2;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * JSON-RPC 2.0 over HTTP servlet. POST takes a JSON-RPC 2.0 request and
 * answers its response; GET shows the banner. Subclasses set the fields in
 * their init.
 */
public abstract class JSONRPC2Servlet extends HttpServlet {


	/**
	 * The web service name.
	 */
	protected String wsName;


	/**
	 * The web service version.
	 */
	protected String wsVersion;


	/**
	 * The service that processes the requests.
	 */
	protected RequestHandlerWithLifecycle service;


	/**
	 * The content type of the JSON-RPC 2.0 responses.
	 */
	protected String responseContentType = "application/json; charset=utf-8";


	/**
	 * The banner shown on GET.
	 */
	protected Banner banner;


	@Override
	protected void doPost(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse)
		throws IOException {

		String body = new String(httpRequest.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		JSONRPC2Response response;

		try {
			JSONRPC2Request request = JSONRPC2Request.parse(body);

			response = service.process(request, new MessageContext(httpRequest));

		} catch (JSONRPC2ParseException e) {

			JSONRPC2Error err = e.getCauseType() == JSONRPC2ParseException.JSON ?
				JSONRPC2Error.PARSE_ERROR : JSONRPC2Error.INVALID_REQUEST;

			response = new JSONRPC2Response(err, null);
		}

		httpResponse.setContentType(responseContentType);
		httpResponse.getWriter().write(response.toJSONString());
	}


	@Override
	protected void doGet(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse)
		throws IOException {

		httpResponse.setContentType("text/plain; charset=utf-8");
		httpResponse.getWriter().write(banner.toString());
	}


	@Override
	public void destroy() {

		if (service != null)
			service.stop();
	}
}
