package com.nimbusds.ldapauth;

import static com.nimbusds.ldapauth.DirectoryFixture.call;
import static com.nimbusds.ldapauth.DirectoryFixture.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.ldapauth.config.Configuration;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the service methods rest on: configuration errors,
 * permission flags, DN resolution methods and backend failures.
 */
public class LdapAuthRulesTest {


	/**
	 * The sample directory.
	 */
	private static InMemoryDirectoryServer directory;


	/**
	 * Starts the directory.
	 *
	 * @throws Exception On a start failure.
	 */
	@BeforeClass
	public static void setUp()
		throws Exception {

		directory = DirectoryFixture.startDirectory();
	}


	/**
	 * Stops the directory.
	 */
	@AfterClass
	public static void tearDown() {

		directory.shutDown(true);
	}


	/**
	 * Returns the shipped configuration with the specified settings
	 * changed.
	 *
	 * @param nameValues The settings as name, value pairs, the names
	 *                   without the "ldapAuth." prefix.
	 *
	 * @return The configuration properties.
	 *
	 * @throws Exception If the configuration file couldn't be read.
	 */
	private static Properties properties(final String ... nameValues)
		throws Exception {

		Properties props = DirectoryFixture.properties(directory.getListenPort());

		for (int i=0; i < nameValues.length; i += 2)
			props.setProperty("ldapAuth." + nameValues[i], nameValues[i + 1]);

		return props;
	}


	/**
	 * Bad settings fail the configuration with the key in the message.
	 *
	 * @throws Exception On an unexpected failure.
	 */
	@Test
	public void configurationErrors()
		throws Exception {

		String[][] bad = {
			{"authBackend", "LDAP3"},
			{"dnResolution.method", "TEMPLATE", "dnResolution.dnTemplate", "ou=people,dc=example,dc=com"},
			{"dnResolution.searchScope", "TREE"},
			{"userAttributes.single.name", "c n"}
		};

		for (String[] settings: bad) {
			try {
				new Configuration(properties(settings));
				fail("Accepted " + settings[settings.length - 2]);
			} catch (ConfigurationException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("ldapAuth." + settings[settings.length - 2]));
			}
		}
	}


	/**
	 * Each request type is refused when its flag is off, and a Json2Ldap
	 * CID is "not supported" by the LDAP backend before it is "denied".
	 *
	 * @throws Exception On a start failure.
	 */
	@Test
	public void permissionFlags()
		throws Exception {

		LdapAuthService service = DirectoryFixture.start(properties(
			"api.allowUserAuthRequests", "false",
			"api.allowUserAuthGetRequests", "false",
			"api.allowUserGetRequests", "false",
			"api.allowUserResolveDNRequests", "false"));

		try {
			assertEquals(LdapAuthError.USER_AUTH_DENIED.code, errorCode(call(service, "user.auth", "username", "alice", "password", "alice-secret")));
			assertEquals(LdapAuthError.USER_AUTH_GET_DENIED.code, errorCode(call(service, "user.authGet", "username", "alice", "password", "alice-secret")));
			assertEquals(LdapAuthError.USER_GET_DENIED.code, errorCode(call(service, "user.get", "username", "alice")));
			assertEquals(LdapAuthError.USER_RESOLVE_DN_DENIED.code, errorCode(call(service, "user.resolveDN", "username", "alice")));
		} finally {
			service.stop();
		}

		service = DirectoryFixture.start(properties("api.allowJson2LdapCIDProvision", "false"));

		try {
			assertEquals(LdapAuthError.JSON2LDAP_NOT_SUPPORTED.code, errorCode(call(service, "user.authGet",
				"username", "alice", "password", "alice-secret", "returnJson2LdapCID", true)));
		} finally {
			service.stop();
		}
	}


	/**
	 * Checks that a service binds alice with her password, refuses a wrong
	 * one and answers her DN in user.authGet.
	 *
	 * @param service The service.
	 */
	@SuppressWarnings("unchecked")
	private static void assertBinds(final LdapAuthService service) {

		assertEquals(true, call(service, "user.auth", "username", "alice", "password", "alice-secret").getResult());
		assertEquals(false, call(service, "user.auth", "username", "alice", "password", "wrong").getResult());

		Map<String,Object> out = (Map<String,Object>)call(service, "user.authGet", "username", "alice", "password", "alice-secret").getResult();
		assertEquals("uid=alice,ou=people,dc=example,dc=com", out.get("DN"));
	}


	/**
	 * TEMPLATE resolution binds with the DN made from the template, and
	 * refuses user.resolveDN and user.get, which need SEARCH.
	 *
	 * @throws Exception On a start failure.
	 */
	@Test
	public void templateResolution()
		throws Exception {

		LdapAuthService service = DirectoryFixture.start(properties(
			"dnResolution.method", "TEMPLATE",
			"dnResolution.dnTemplate", "uid=%u,ou=people,dc=example,dc=com"));

		try {
			assertBinds(service);
			assertEquals(LdapAuthError.DN_RESOLUTION_NOT_SUPPORTED.code, errorCode(call(service, "user.resolveDN", "username", "alice")));
			assertEquals(LdapAuthError.USER_GET_NOT_SUPPORTED.code, errorCode(call(service, "user.get", "username", "alice")));
		} finally {
			service.stop();
		}
	}


	/**
	 * NONE resolution binds with SASL PLAIN and learns the DN from the
	 * authorisation identity.
	 *
	 * @throws Exception On a start failure.
	 */
	@Test
	public void noResolution()
		throws Exception {

		LdapAuthService service = DirectoryFixture.start(properties("dnResolution.method", "NONE"));

		try {
			assertBinds(service);
		} finally {
			service.stop();
		}
	}


	/**
	 * An unreachable directory gives AUTH_BACKEND, counted in
	 * serverErrors.
	 *
	 * @throws Exception On a start failure.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void directoryDown()
		throws Exception {

		int freePort;

		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}

		Properties props = properties();
		props.setProperty("ldapAuth.ldapServer.url", "ldap://localhost:" + freePort);
		LdapAuthService service = DirectoryFixture.start(props);

		try {
			assertEquals(LdapAuthError.AUTH_BACKEND.code, errorCode(call(service, "user.auth", "username", "alice", "password", "alice-secret")));

			Map<String,Object> stats = (Map<String,Object>)call(service, "monitor.usage.getStats").getResult();
			assertEquals(1L, ((Map<String,Object>)stats.get("serverErrors")).get("count"));
		} finally {
			service.stop();
		}
	}
}
