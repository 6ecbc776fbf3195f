package com.nimbusds.ldapauth;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.jsonrpc2.Banner;
import com.nimbusds.common.jsonrpc2.JSONRPC2Servlet;
import com.nimbusds.common.servlet.ResourceRetriever;
import com.nimbusds.ldapauth.config.Configuration;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;

import java.util.Properties;

/**
 * JSON-RPC 2.0 servlet for LdapAuth.
 *
 * <p>Configurable init parameters:</p>
 *
 * <ul>
 *     <li>{@code ldapAuth.configurationFile}: The LdapAuth configuration
 *         file.
 * </ul>
 */
public class LdapAuthServlet extends JSONRPC2Servlet {
	
	
	/**
	 * The servlet context attribute under which the service instance is 
	 * stored.
	 */
	public static final String SERVICE_CTX_NAME = "com.nimbusds.ldapAuthService";
	
	
	@Override
	public void init(final ServletConfig config)
		throws ServletException {
		
		// The base servlet is initialised first, and the fields below are set after it.
		super.init(config);
		
		// The name and version must be set before they are logged and put into the banner.
		wsName    = LdapAuthService.WS_NAME;
		wsVersion = LdapAuthService.WS_VERSION;
		
		Loggers.MAIN_LOG.info("Starting " + wsName + " " + wsVersion);
		
		// Get persistent attributes
		Properties props;
		
		// Any load failure is logged as fatal and rethrown as ServletException, so the servlet
		// fails to initialise.
		try {
			// Throws exception on missing or unloadable props file
			props = ResourceRetriever.getProperties(config.getServletContext(), 
				"ldapAuth.configurationFile", Loggers.MAIN_LOG);
			
		} catch (Exception e) {
		
			String msg = e.getMessage();
			
			Loggers.MAIN_LOG.fatal(msg);
			
			throw new ServletException(e.getMessage(), e);
		}
		
		Configuration authConf;
		
		try {
			authConf = new Configuration(props);
			
		} catch (ConfigurationException e) {
		
			String msg = e.getMessage();
			
			Loggers.MAIN_LOG.fatal(msg);
			
			throw new ServletException(msg, e);
		}
		
		// Create service and add to servlet context
		
		service = new LdapAuthService(authConf);
		
		try {
			service.start();
			
		} catch (Exception e) {
		
			String msg = e.getMessage();
			
			Loggers.MAIN_LOG.fatal(msg);
			
			throw new ServletException(msg, e);
		}
		
		// The service is published in the context only after a successful start.
		config.getServletContext().setAttribute(SERVICE_CTX_NAME, service);
		
		responseContentType = authConf.api.responseContentType;
		
		// The banner lists the methods of every registered handler, so it must follow
		// service.start().
		banner  = new Banner(wsName, wsVersion, service.handledRequests());
	}
}
