package com.nimbusds.ldapauth;

import static com.nimbusds.ldapauth.DirectoryFixture.call;
import static com.nimbusds.ldapauth.DirectoryFixture.errorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service methods with the shipped configuration: the LDAP backend with
 * search DN resolution, against the sample directory.
 */
public class LdapAuthServiceTest {


	/**
	 * The sample directory.
	 */
	private static InMemoryDirectoryServer directory;


	/**
	 * The service.
	 */
	private static LdapAuthService service;


	/**
	 * Starts the directory and the service.
	 *
	 * @throws Exception On a start failure.
	 */
	@BeforeClass
	public static void setUp()
		throws Exception {

		directory = DirectoryFixture.startDirectory();
		service = DirectoryFixture.start(DirectoryFixture.properties(directory.getListenPort()));
	}


	/**
	 * Stops the service and the directory.
	 */
	@AfterClass
	public static void tearDown() {

		service.stop();
		directory.shutDown(true);
	}


	/**
	 * Returns the result of a successful call.
	 *
	 * @param method     The method name.
	 * @param nameValues The named parameters as name, value pairs.
	 *
	 * @return The result.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T result(final String method, final Object ... nameValues) {

		return (T)call(service, method, nameValues).getResult();
	}


	/**
	 * user.auth answers true for the right password, false for a wrong one.
	 */
	@Test
	public void userAuth() {

		assertEquals(true, result("user.auth", "username", "alice", "password", "alice-secret"));
		assertEquals(false, result("user.auth", "username", "alice", "password", "wrong"));
		assertEquals(false, result("user.auth", "username", "nobody", "password", "alice-secret"));
	}


	/**
	 * user.authGet answers the DN and the mapped attributes, and
	 * BAD_CREDENTIALS for a wrong password.
	 */
	@Test
	public void userAuthGet() {

		Map<String,Object> out = result("user.authGet", "username", "alice@example.com", "password", "alice-secret");

		assertEquals("uid=alice,ou=people,dc=example,dc=com", out.get("DN"));
		Map<String,Object> attributes = (Map<String,Object>)out.get("attributes");
		assertEquals("Alice Adams", attributes.get("name"));
		assertEquals(Arrays.asList("alice@example.com", "a.adams@example.com"), attributes.get("email"));
		assertEquals(Arrays.asList("+1 555 0101", "+1 555 0111"), attributes.get("phone"));

		assertEquals(LdapAuthError.BAD_CREDENTIALS.code,
			errorCode(call(service, "user.authGet", "username", "alice", "password", "wrong")));
	}


	/**
	 * user.get answers a user's attributes without a password, null for an
	 * unknown user.
	 */
	@Test
	public void userGet() {

		Map<String,Object> out = result("user.get", "username", "claire");

		assertEquals("uid=claire,ou=people,dc=example,dc=com", out.get("DN"));
		Map<String,Object> attributes = (Map<String,Object>)out.get("attributes");
		assertEquals("Claire Clark", attributes.get("name"));
		assertNull(attributes.get("givenName"));
		assertEquals(Arrays.asList(), attributes.get("phone"));

		assertNull(result("user.get", "username", "nobody"));
	}


	/**
	 * user.resolveDN answers a user's DN, null for an unknown user.
	 */
	@Test
	public void userResolveDN() {

		assertEquals("uid=bob,ou=people,dc=example,dc=com", result("user.resolveDN", "username", "bob"));
		assertNull(result("user.resolveDN", "username", "nobody"));
	}


	/**
	 * realm.get answers the configured realm.
	 */
	@Test
	public void realmGet() {

		assertEquals("example.com", result("realm.get"));
	}


	/**
	 * monitor.directoryConnector.getStats answers the search pool's
	 * figures, and resetStats sets them back to zero.
	 */
	@Test
	public void directoryConnectorStats() {

		result("user.resolveDN", "username", "bob");
		Map<String,Object> stats = result("monitor.directoryConnector.getStats");
		assertTrue((Long)stats.get("ldapConnector.successfulCheckouts") > 0);

		assertTrue(call(service, "monitor.directoryConnector.resetStats").indicatesSuccess());
		stats = result("monitor.directoryConnector.getStats");
		assertEquals(0L, stats.get("ldapConnector.successfulCheckouts"));
	}


	/**
	 * Returns the count of a usage meter.
	 *
	 * @param meter The meter name.
	 *
	 * @return The count.
	 */
	private static long usageCount(final String meter) {

		Map<String,Object> stats = result("monitor.usage.getStats");
		return (Long)((Map<String,Object>)stats.get(meter)).get("count");
	}


	/**
	 * monitor.usage.getStats counts good and bad authentications.
	 */
	@Test
	public void usageStats() {

		long good = usageCount("successfulAuthRequests");
		long bad = usageCount("badAuthRequests");

		result("user.auth", "username", "bob", "password", "bob-secret");
		result("user.auth", "username", "bob", "password", "wrong");
		result("user.authGet", "username", "bob", "password", "wrong");

		assertEquals(good + 1, usageCount("successfulAuthRequests"));
		assertEquals(bad + 2, usageCount("badAuthRequests"));
		assertEquals(0L, usageCount("serverErrors"));
	}


	/**
	 * ws.getName and ws.getVersion answer the service name and version.
	 */
	@Test
	public void wsInfo() {

		assertEquals("LdapAuth", result("ws.getName"));
		assertEquals(LdapAuthService.WS_VERSION, result("ws.getVersion"));
	}


	/**
	 * Positional parameters and unknown methods are refused.
	 */
	@Test
	public void badRequests() {

		JSONRPC2Request request = new JSONRPC2Request("user.auth", Arrays.asList("alice", "alice-secret"), 1);
		assertEquals(-32602, errorCode(service.process(request, new MessageContext("localhost", "127.0.0.1"))));

		assertEquals(-32601, errorCode(call(service, "user.delete")));
	}


	/**
	 * A client host outside the allowed ones gets the access-denied error.
	 *
	 * @throws Exception On a start failure.
	 */
	@Test
	public void accessDenied()
		throws Exception {

		Properties props = DirectoryFixture.properties(directory.getListenPort());
		props.setProperty("ldapAuth.access.hosts.allow", "127.0.0.1");
		LdapAuthService restricted = DirectoryFixture.start(props);

		try {
			JSONRPC2Request request = new JSONRPC2Request("ws.getName", 1);
			assertEquals(-1000, errorCode(restricted.process(request, new MessageContext("otherhost", "127.0.0.2"))));
			assertEquals("LdapAuth", restricted.process(request, new MessageContext("otherhost", "127.0.0.1")).getResult());
		} finally {
			restricted.stop();
		}
	}
}
