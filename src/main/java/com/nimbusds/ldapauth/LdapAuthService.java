/*
 * Runs the LdapAuth JSON-RPC 2.0 service by placing an access filter in front of a dispatcher that
 * holds the LdapAuth request handler and a service info handler. start() must run before
 * process(), handledRequests() or stop(), because it creates the filter, dispatcher and handler
 * those methods use, and it starts the directory connector. Each request is checked by the filter
 * first and only then dispatched. Any exception that escapes dispatch is turned into an internal
 * error response.
 */
package com.nimbusds.ldapauth;

import com.nimbusds.common.jsonrpc2.JSONRPC2LogUtility;
import com.nimbusds.common.jsonrpc2.RequestHandlerWithLifecycle;
import com.nimbusds.common.jsonrpc2.WsInfo;
import com.nimbusds.common.jsonrpc2.WsInfoRequestHandler;
import com.nimbusds.ldapauth.config.Configuration;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.Dispatcher;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.accessfilter.AccessFilterResult;
import com.thetransactioncompany.jsonrpc2.server.accessfilter.CompositeFilter;

import java.net.UnknownHostException;

/**
 * LdapAuth service.
 */
class LdapAuthService implements RequestHandlerWithLifecycle {
	
	
	/**
	 * The service name.
	 */
	public static final String WS_NAME = "LdapAuth";
	
	
	/**
	 * The service version.
	 */
	public static final String WS_VERSION = "4.1.2 (2026-09-27)";
	
	
	/**
	 * The configuration.
	 */
	private final Configuration config;


	/**
	 * The access control filter.
	 */
	private CompositeFilter accessFilter;
	
	
	/**
	 * The JSON-RPC 2.0 dispatcher.
	 */
	private Dispatcher dispatcher;
	
	
	/** 
	 * The LdapAuth service request handler.
	 */
	private LdapAuthRequestHandler authHandler;
	
	
	/**
	 * Creates a new LdapAuth service instance.
	 *
	 * @param config The configuration.
	 */
	public LdapAuthService(final Configuration config) {
	
		if (config == null) {
			throw new IllegalArgumentException("The configuration must not be null");
		}
		
		this.config = config;
	}
	
	
	/**
	 * Returns the configuration.
	 *
	 * @return The configuration.
	 */
	public Configuration getConfiguration() {
		return config;
	}
	
	
	@Override
	public String[] handledRequests() {
		// Requires start() to have run first, because before that the dispatcher field is still
		// null.
		return dispatcher.handledRequests();
	}
	
	
	@Override
	public void start()
		throws Exception {
		
		config.log();
		
		accessFilter = new CompositeFilter();
		
		try {
			// An unresolvable host name in the access settings fails start() with a clearer
			// message.
			accessFilter.init(config.access);
		} catch (UnknownHostException e) {
			throw new Exception("Invalid host name in access filter: " + e.getMessage(), e);
		}
		
		dispatcher = new Dispatcher();

		authHandler = new LdapAuthRequestHandler();
		// Starts the directory connector; if that fails, an IllegalArgumentException propagates
		// out of start().
		authHandler.init(config);
		
		dispatcher.register(authHandler);
		

		// The informational service handler
		WsInfoRequestHandler wsInfoHandler = new WsInfoRequestHandler();
		wsInfoHandler.init(new WsInfo(WS_NAME, WS_VERSION));
		// Its methods are listed by handledRequests() together with those of authHandler.
		dispatcher.register(wsInfoHandler);

		dispatcher.reportProcTime(config.api.reportRequestProcTime);
	}
        
	
	@Override
	public JSONRPC2Response process(final JSONRPC2Request request, final MessageContext requestCtx) {
		
		// Filter request
		
		AccessFilterResult accessResult = accessFilter.filter(request, requestCtx);
		
		// Denied requests never reach the dispatcher, so they are not counted in the usage meters.
		if (accessResult.accessDenied()) {
		
			return new JSONRPC2Response(accessResult.getAccessDeniedError().toJSONRPC2Error(), request.getID());
		}
		
		// Request authorised
		
		JSONRPC2Response response;
		
		try {
			response = dispatcher.process(request, requestCtx);
			
		} catch (Exception e) {
			
			JSONRPC2Error err;
			// The exception message is sent to the client only when exposeExceptions is set;
			// otherwise the standard internal error goes out with no data.
			if (config.api.exposeExceptions) {
				err = new JSONRPC2Error(JSONRPC2Error.INTERNAL_ERROR.getCode(), JSONRPC2Error.INTERNAL_ERROR.getMessage(), e.getMessage());
			} else {
				err = JSONRPC2Error.INTERNAL_ERROR;
			}
			
			response = new JSONRPC2Response(err, request.getID());
			
			Loggers.JSON_RPC_LOG.error("Unexpected exception: " + e.getMessage(), e);
			// The request is logged with its password hidden.
			Loggers.JSON_RPC_LOG.error("Original JSON-RPC 2.0 request: " + JSONRPC2LogUtility.hidePassword(request));
		}
		
		return response;
	}


	@Override
	public void stop() {
	
		// The handler logs connector shutdown errors rather than throwing them.
		authHandler.shutdown();
	}
}
