/*
 * Stand-in for the Json2Ldap JSON-RPC 2.0 directory gateway that the JSON2LDAP
 * backend talks to, written for LdapAuth from its callers. It serves only the
 * methods that Json2LdapConnector and the service detector send, doing the
 * LDAP work with the UnboundID SDK. Not for production.
 */
package stubs.json2ldap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.util.NamedParamsRetriever;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.PLAINBindRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.StartTLSPostConnectProcessor;
import com.unboundid.ldap.sdk.controls.AuthorizationIdentityRequestControl;
import com.unboundid.ldap.sdk.controls.AuthorizationIdentityResponseControl;
import com.unboundid.util.Base64;
import com.unboundid.util.ssl.JVMDefaultTrustManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * JSON-RPC 2.0 directory gateway stand-in: ldap.connect, ldap.search,
 * ldap.getEntry, ldap.close, ws.getName and ws.getVersion.
 */
public class Json2LdapGateway implements HttpHandler {


	/**
	 * The error code for an unknown connection identifier.
	 */
	public static final int INVALID_CID = -1000;


	/**
	 * The default LDAP server host.
	 */
	private final String defaultHost;


	/**
	 * The default LDAP server port.
	 */
	private final int defaultPort;


	/**
	 * The open LDAP connections by connection identifier (CID).
	 */
	private final Map<String,LDAPConnection> connections = new ConcurrentHashMap<>();


	/**
	 * The HTTP server, {@code null} if not started.
	 */
	private HttpServer server;


	/**
	 * Creates a new gateway stand-in.
	 *
	 * @param defaultHost The default LDAP server host.
	 * @param defaultPort The default LDAP server port.
	 */
	public Json2LdapGateway(final String defaultHost, final int defaultPort) {

		this.defaultHost = defaultHost;
		this.defaultPort = defaultPort;
	}


	/**
	 * Starts serving on the loopback interface.
	 *
	 * @param port The HTTP port, zero for any free one.
	 *
	 * @return The HTTP port.
	 *
	 * @throws IOException If the server couldn't be started.
	 */
	public int start(final int port)
		throws IOException {

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}


	/**
	 * Stops serving and closes the open LDAP connections.
	 */
	public void stop() {

		server.stop(0);
		connections.values().forEach(LDAPConnection::close);
		connections.clear();
	}


	@Override
	public void handle(final HttpExchange exchange)
		throws IOException {

		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

		JSONRPC2Response response;

		try {
			JSONRPC2Request request = JSONRPC2Request.parse(body);

			try {
				response = new JSONRPC2Response(process(request), request.getID());
			} catch (JSONRPC2Error e) {
				response = new JSONRPC2Response(e, request.getID());
			}

		} catch (JSONRPC2ParseException e) {
			response = new JSONRPC2Response(JSONRPC2Error.PARSE_ERROR, null);
		}

		byte[] out = response.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, out.length);

		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}


	/**
	 * Processes a JSON-RPC 2.0 request.
	 *
	 * @param request The request.
	 *
	 * @return The result.
	 *
	 * @throws JSONRPC2Error On a bad request or an LDAP error.
	 */
	private Object process(final JSONRPC2Request request)
		throws JSONRPC2Error {

		Map<String,Object> named = request.getNamedParams();
		NamedParamsRetriever params = new NamedParamsRetriever(named != null ? named : new HashMap<>());

		try {
			switch (request.getMethod()) {

				case "ws.getName":
					return "Json2Ldap";

				case "ws.getVersion":
					return "1.0 (stand-in)";

				case "ldap.connect":
					return connect(params);

				case "ldap.search":
					return search(params);

				case "ldap.getEntry":
					return getEntry(params);

				case "ldap.close":
					connection(params).close();
					connections.remove(params.getString("CID"));
					return null;

				default:
					throw JSONRPC2Error.METHOD_NOT_FOUND;
			}

		} catch (LDAPException e) {
			throw new JSONRPC2Error(e.getResultCode().intValue(), e.getMessage());
		}
	}


	/**
	 * Handles "ldap.connect": connects, binds if asked, and keeps the
	 * connection under a new identifier.
	 *
	 * @param params The parameters.
	 *
	 * @return The result, with the "CID" and, if asked for, the "authzId".
	 *
	 * @throws JSONRPC2Error On bad parameters.
	 * @throws LDAPException On an LDAP error, with the connection closed.
	 */
	private Map<String,Object> connect(final NamedParamsRetriever params)
		throws JSONRPC2Error, LDAPException {

		String host = params.getOptString("host", defaultHost);
		int port = params.getOptInt("port", defaultPort);
		String security = params.getOptString("security", "NONE");

		SSLUtil sslUtil = new SSLUtil(params.getOptBoolean("trustSelfSignedCerts", false) ?
			new TrustAllTrustManager() : JVMDefaultTrustManager.getInstance());

		LDAPConnectionOptions opts = new LDAPConnectionOptions();
		opts.setConnectTimeoutMillis(params.getOptInt("timeout", 0));

		LDAPConnection con;

		try {
			con = new LDAPConnection(security.equals("SSL") ? sslUtil.createSSLSocketFactory() : null, opts, host, port);

			if (security.equals("STARTTLS"))
				new StartTLSPostConnectProcessor(sslUtil.createSSLContext()).processPreAuthenticatedConnection(con);

		} catch (GeneralSecurityException e) {
			throw new JSONRPC2Error(JSONRPC2Error.INTERNAL_ERROR.getCode(), e.getMessage());
		}

		Map<String,Object> result = new HashMap<>();

		try {
			if (params.hasParam("simpleBind")) {
				Map<String,Object> bind = params.getMap("simpleBind");
				con.bind(new SimpleBindRequest((String)bind.get("DN"), (String)bind.get("password")));

			} else if (params.hasParam("plainBind")) {
				Map<String,Object> bind = params.getMap("plainBind");
				BindResult bindResult = con.bind(new PLAINBindRequest("u:" + bind.get("username"),
					(String)bind.get("password"), new AuthorizationIdentityRequestControl()));

				if (Boolean.TRUE.equals(bind.get("returnAuthzId"))) {
					AuthorizationIdentityResponseControl control = AuthorizationIdentityResponseControl.get(bindResult);
					result.put("authzId", control != null ? control.getAuthorizationID() : null);
				}
			}
		} catch (LDAPException e) {
			con.close();
			throw e;
		}

		String cid = UUID.randomUUID().toString();
		connections.put(cid, con);
		result.put("CID", cid);
		return result;
	}


	/**
	 * Returns the connection named by the "CID" parameter.
	 *
	 * @param params The parameters.
	 *
	 * @return The connection.
	 *
	 * @throws JSONRPC2Error If the CID is missing or unknown.
	 */
	private LDAPConnection connection(final NamedParamsRetriever params)
		throws JSONRPC2Error {

		LDAPConnection con = connections.get(params.getString("CID"));

		if (con == null)
			throw new JSONRPC2Error(INVALID_CID, "Invalid or expired CID");

		return con;
	}


	/**
	 * Returns the attribute names of the "attributes" parameter, a list or
	 * a string of names separated by spaces.
	 *
	 * @param params The parameters.
	 *
	 * @return The attribute names, empty for all.
	 *
	 * @throws JSONRPC2Error On a bad parameter.
	 */
	private static String[] attributes(final NamedParamsRetriever params)
		throws JSONRPC2Error {

		Object value = params.getParams().get("attributes");

		if (value instanceof List)
			return ((List<?>)value).stream().map(Object::toString).toArray(String[]::new);

		return value != null ? value.toString().trim().split("\\s+") : new String[0];
	}


	/**
	 * Handles "ldap.search".
	 *
	 * @param params The parameters.
	 *
	 * @return The result, with the "matches" and their "DN".
	 *
	 * @throws JSONRPC2Error On bad parameters.
	 * @throws LDAPException On an LDAP error.
	 */
	private Map<String,Object> search(final NamedParamsRetriever params)
		throws JSONRPC2Error, LDAPException {

		LDAPConnection con = connection(params);

		String scopeName = params.getString("scope");

		SearchScope scope = Arrays.stream(SearchScope.values())
			.filter(s -> s.getName().equalsIgnoreCase(scopeName))
			.findFirst()
			.orElseThrow(() -> JSONRPC2Error.INVALID_PARAMS.appendMessage(": Bad scope"));

		List<Map<String,Object>> matches = new LinkedList<>();

		for (SearchResultEntry entry: con.search(params.getString("baseDN"), scope, params.getString("filter"), attributes(params)).getSearchEntries()) {
			Map<String,Object> match = new HashMap<>();
			match.put("DN", entry.getDN());
			matches.add(match);
		}

		Map<String,Object> result = new HashMap<>();
		result.put("matches", matches);
		return result;
	}


	/**
	 * Handles "ldap.getEntry". The values of an attribute that was asked
	 * for with the ";binary" option, or that carries it, are Base64
	 * encoded.
	 *
	 * @param params The parameters.
	 *
	 * @return The entry's attributes with their values, {@code null} if
	 *         there is no such entry.
	 *
	 * @throws JSONRPC2Error On bad parameters.
	 * @throws LDAPException On an LDAP error.
	 */
	private Map<String,Object> getEntry(final NamedParamsRetriever params)
		throws JSONRPC2Error, LDAPException {

		String[] names = attributes(params);

		Entry entry = connection(params).getEntry(params.getString("DN"), names);

		if (entry == null)
			return null;

		Set<String> binaryNames = Arrays.stream(names)
			.filter(name -> Attribute.hasOption(name, "binary"))
			.map(name -> Attribute.getBaseName(name).toLowerCase())
			.collect(Collectors.toSet());

		Map<String,Object> result = new HashMap<>();

		for (Attribute attribute: entry.getAttributes()) {

			if (attribute.hasOption("binary") || binaryNames.contains(attribute.getBaseName().toLowerCase()))
				result.put(attribute.getName(), Arrays.stream(attribute.getValueByteArrays()).map(Base64::encode).collect(Collectors.toList()));
			else
				result.put(attribute.getName(), Arrays.asList(attribute.getValues()));
		}

		return result;
	}


	/**
	 * Starts the gateway stand-in on http://localhost:8081/ with the
	 * default LDAP server at ldap://localhost:10389.
	 *
	 * @param args Optional: the HTTP port, the default LDAP host and port.
	 *
	 * @throws IOException If the server couldn't be started.
	 */
	public static void main(final String[] args)
		throws IOException {

		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		String ldapHost = args.length > 1 ? args[1] : "localhost";
		int ldapPort = args.length > 2 ? Integer.parseInt(args[2]) : 10389;

		new Json2LdapGateway(ldapHost, ldapPort).start(port);

		System.out.println("Json2Ldap stand-in on http://localhost:" + port + "/, default LDAP server ldap://" + ldapHost + ":" + ldapPort);
	}
}
