/*
 * Stand-in for the shared service library's JSON-RPC 2.0 web API
 * configuration (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.config;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.Properties;

/**
 * JSON-RPC 2.0 web API configuration.
 */
public class JSONRPC2WebAPIConfiguration implements LoggableConfiguration {


	/**
	 * The logger.
	 */
	private static final Logger LOG = LogManager.getLogger("MAIN");


	/**
	 * If {@code true} exception messages are reported to the clients.
	 */
	public final boolean exposeExceptions;


	/**
	 * If {@code true} the request processing time is reported in the
	 * responses.
	 */
	public final boolean reportRequestProcTime;


	/**
	 * The content type of the HTTP responses.
	 */
	public final String responseContentType;


	/**
	 * Creates a new JSON-RPC 2.0 web API configuration.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a property parse exception.
	 */
	public JSONRPC2WebAPIConfiguration(final String prefix, final Properties props)
		throws PropertyParseException {

		PropertyRetriever pr = new PropertyRetriever(props);

		exposeExceptions = pr.getOptBoolean(prefix + "exposeExceptions", false);

		reportRequestProcTime = pr.getOptBoolean(prefix + "reportRequestProcTime", false);

		responseContentType = pr.getOptString(prefix + "responseContentType", "application/json; charset=utf-8");
	}


	@Override
	public void log() {

		LOG.info("Web API exposes exceptions: " + exposeExceptions);
		LOG.info("Web API reports request processing time: " + reportRequestProcTime);
		LOG.info("Web API response content type: " + responseContentType);
	}
}
