package com.nimbusds.ldapauth;

import static com.nimbusds.ldapauth.DirectoryFixture.call;
import static com.nimbusds.ldapauth.DirectoryFixture.errorCode;
import static org.junit.Assert.assertEquals;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.json2ldap.Json2LdapGateway;

/**
 * The JSON2LDAP backend, through the gateway stand-in to the sample
 * directory.
 */
public class Json2LdapBackendTest {


	/**
	 * The sample directory.
	 */
	private static InMemoryDirectoryServer directory;


	/**
	 * The gateway stand-in.
	 */
	private static Json2LdapGateway gateway;


	/**
	 * The gateway URL.
	 */
	private static String gatewayURL;


	/**
	 * Starts the directory and the gateway.
	 *
	 * @throws Exception On a start failure.
	 */
	@BeforeClass
	public static void setUp()
		throws Exception {

		directory = DirectoryFixture.startDirectory();
		gateway = new Json2LdapGateway("localhost", directory.getListenPort());
		gatewayURL = "http://localhost:" + gateway.start(0) + "/";
	}


	/**
	 * Stops the gateway and the directory.
	 */
	@AfterClass
	public static void tearDown() {

		gateway.stop();
		directory.shutDown(true);
	}


	/**
	 * Starts a service with the JSON2LDAP backend.
	 *
	 * @param cidProvision Whether Json2Ldap CIDs may be handed out.
	 *
	 * @return The started service.
	 *
	 * @throws Exception On a start failure.
	 */
	private static LdapAuthService start(final boolean cidProvision)
		throws Exception {

		Properties props = DirectoryFixture.properties(directory.getListenPort());
		props.setProperty("ldapAuth.authBackend", "JSON2LDAP");
		props.setProperty("ldapAuth.json2ldap.url", gatewayURL);
		props.setProperty("ldapAuth.api.allowJson2LdapCIDProvision", Boolean.toString(cidProvision));
		return DirectoryFixture.start(props);
	}


	/**
	 * user.auth answers true for the right password, false for a wrong one.
	 *
	 * @throws Exception On a start failure.
	 */
	@Test
	public void userAuth()
		throws Exception {

		LdapAuthService service = start(false);

		try {
			assertEquals(true, call(service, "user.auth", "username", "bob", "password", "bob-secret").getResult());
			assertEquals(false, call(service, "user.auth", "username", "bob", "password", "wrong").getResult());
			assertEquals("uid=bob,ou=people,dc=example,dc=com", call(service, "user.resolveDN", "username", "bob").getResult());
		} finally {
			service.stop();
		}
	}


	/**
	 * user.authGet answers the attributes, the DN and a CID with which
	 * the gateway answers the user's entry; without CID provision the CID
	 * is denied.
	 *
	 * @throws Exception On a start failure.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void userAuthGetWithCID()
		throws Exception {

		LdapAuthService service = start(true);

		try {
			Map<String,Object> out = (Map<String,Object>)call(service, "user.authGet",
				"username", "alice", "password", "alice-secret", "returnJson2LdapCID", true).getResult();

			assertEquals("uid=alice,ou=people,dc=example,dc=com", out.get("DN"));
			Map<String,Object> attributes = (Map<String,Object>)out.get("attributes");
			assertEquals(Arrays.asList("alice@example.com", "a.adams@example.com"), attributes.get("email"));

			Map<String,String> json2ldap = (Map<String,String>)out.get("Json2Ldap");
			assertEquals(gatewayURL, json2ldap.get("URL"));

			Map<String,Object> params = new HashMap<>();
			params.put("CID", json2ldap.get("CID"));
			params.put("DN", out.get("DN"));
			params.put("attributes", "uid");
			Map<String,Object> entry = (Map<String,Object>)new JSONRPC2Session(new URL(json2ldap.get("URL")))
				.send(new JSONRPC2Request("ldap.getEntry", params, 1)).getResult();
			assertEquals(Arrays.asList("alice"), entry.get("uid"));
		} finally {
			service.stop();
		}

		service = start(false);

		try {
			assertEquals(LdapAuthError.JSON2LDAP_DENIED.code, errorCode(call(service, "user.authGet",
				"username", "alice", "password", "alice-secret", "returnJson2LdapCID", true)));
		} finally {
			service.stop();
		}
	}
}
