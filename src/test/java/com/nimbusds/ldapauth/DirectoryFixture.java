package com.nimbusds.ldapauth;

import com.nimbusds.ldapauth.config.Configuration;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Test fixture: the sample directory on a free port, the shipped
 * configuration pointed at it, and requests to a started service.
 */
final class DirectoryFixture {


	/**
	 * Starts the sample directory of stubs/directory.ldif on a free port.
	 *
	 * @return The started directory server.
	 *
	 * @throws Exception If it couldn't be started.
	 */
	static InMemoryDirectoryServer startDirectory()
		throws Exception {

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", 0));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, "stubs/directory.ldif");
		server.startListening();
		return server;
	}


	/**
	 * Returns the shipped configuration with the LDAP server at the
	 * specified port.
	 *
	 * @param ldapPort The LDAP server port.
	 *
	 * @return The configuration properties.
	 *
	 * @throws Exception If the configuration file couldn't be read.
	 */
	static Properties properties(final int ldapPort)
		throws Exception {

		Properties props = new Properties();

		try (InputStream is = new FileInputStream("src/main/webapp/WEB-INF/ldapAuth.properties")) {
			props.load(is);
		}

		props.setProperty("ldapAuth.ldapServer.url", "ldap://localhost:" + ldapPort);
		return props;
	}


	/**
	 * Creates and starts a service, as the servlet does.
	 *
	 * @param props The configuration properties.
	 *
	 * @return The started service.
	 *
	 * @throws Exception If the configuration is bad or the start failed.
	 */
	static LdapAuthService start(final Properties props)
		throws Exception {

		LdapAuthService service = new LdapAuthService(new Configuration(props));
		service.start();
		return service;
	}


	/**
	 * Sends a request from localhost to the specified service.
	 *
	 * @param service    The service.
	 * @param method     The method name.
	 * @param nameValues The named parameters as name, value pairs, none
	 *                   for a request without parameters.
	 *
	 * @return The response.
	 */
	static JSONRPC2Response call(final LdapAuthService service, final String method, final Object ... nameValues) {

		JSONRPC2Request request = new JSONRPC2Request(method, 1);

		if (nameValues.length > 0) {
			Map<String,Object> params = new HashMap<>();
			for (int i=0; i < nameValues.length; i += 2)
				params.put((String)nameValues[i], nameValues[i + 1]);
			request.setNamedParams(params);
		}

		return service.process(request, new MessageContext("localhost", "127.0.0.1"));
	}


	/**
	 * Returns the error code of the specified response.
	 *
	 * @param response The response.
	 *
	 * @return The error code, zero on success.
	 */
	static int errorCode(final JSONRPC2Response response) {

		return response.indicatesSuccess() ? 0 : response.getError().getCode();
	}
}
