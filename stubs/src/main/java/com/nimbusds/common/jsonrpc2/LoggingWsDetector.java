/*
 * Stand-in for the shared service library's remote web service detector
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.jsonrpc2;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

import org.apache.logging.log4j.Logger;

import java.net.URL;

/**
 * Asks a remote JSON-RPC 2.0 web service for its name and version and logs
 * what it found.
 */
public class LoggingWsDetector implements Runnable {


	/**
	 * The JSON-RPC 2.0 session to the remote service.
	 */
	private final JSONRPC2Session session;


	/**
	 * The expected web service name.
	 */
	private final String expectedName;


	/**
	 * The logger.
	 */
	private final Logger log;


	/**
	 * Creates a new web service detector.
	 *
	 * @param url          The web service URL.
	 * @param expectedName The expected web service name.
	 * @param log          The logger.
	 */
	public LoggingWsDetector(final URL url, final String expectedName, final Logger log) {

		session = new JSONRPC2Session(url);
		this.expectedName = expectedName;
		this.log = log;
	}


	/**
	 * Returns the JSON-RPC 2.0 session, to set its options.
	 *
	 * @return The session.
	 */
	public JSONRPC2Session getSession() {

		return session;
	}


	/**
	 * Calls the specified method of the remote service.
	 *
	 * @param method The method name.
	 *
	 * @return The result.
	 *
	 * @throws JSONRPC2SessionException If the call failed.
	 */
	private Object call(final String method)
		throws JSONRPC2SessionException {

		JSONRPC2Response response = session.send(new JSONRPC2Request(method, 0));

		if (! response.indicatesSuccess())
			throw new JSONRPC2SessionException(response.getError().getMessage(), JSONRPC2SessionException.JSONRPC2_ERROR, response.getError());

		return response.getResult();
	}


	@Override
	public void run() {

		try {
			Object name = call("ws.getName");

			if (! expectedName.equals(name)) {
				log.warn("The web service at " + session.getURL() + " is not " + expectedName + ": " + name);
				return;
			}

			log.info("Detected " + expectedName + " " + call("ws.getVersion") + " at " + session.getURL());

		} catch (JSONRPC2SessionException e) {
			log.warn("Couldn't detect " + expectedName + " at " + session.getURL() + ": " + e.getMessage());
		}
	}
}
