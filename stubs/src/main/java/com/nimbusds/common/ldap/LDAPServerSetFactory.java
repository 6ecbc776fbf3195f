/*
 * Stand-in for the shared service library's LDAP server set factory
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.ldap;

import com.nimbusds.common.config.LDAPServerDetails.ServerSelectionAlgorithm;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.RoundRobinServerSet;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SingleServerSet;

import javax.net.SocketFactory;

/**
 * Creates LDAP server sets from URLs.
 */
public final class LDAPServerSetFactory {


	/**
	 * Creates a server set: one server, or failover or round-robin over
	 * several.
	 *
	 * @param urls               The LDAP server URLs, at least one.
	 * @param selectionAlgorithm The selection algorithm for several URLs.
	 * @param socketFactory      The socket factory, {@code null} for plain
	 *                           sockets.
	 * @param opts               The connection options.
	 *
	 * @return The server set.
	 */
	public static ServerSet create(final LDAPURL[] urls,
				       final ServerSelectionAlgorithm selectionAlgorithm,
				       final SocketFactory socketFactory,
				       final LDAPConnectionOptions opts) {

		if (urls.length == 1)
			return new SingleServerSet(urls[0].getHost(), urls[0].getPort(), socketFactory, opts);

		String[] hosts = new String[urls.length];
		int[] ports = new int[urls.length];

		for (int i=0; i < urls.length; i++) {
			hosts[i] = urls[i].getHost();
			ports[i] = urls[i].getPort();
		}

		if (selectionAlgorithm == ServerSelectionAlgorithm.ROUND_ROBIN)
			return new RoundRobinServerSet(hosts, ports, socketFactory, opts);

		return new FailoverServerSet(hosts, ports, socketFactory, opts);
	}


	/**
	 * Prevents instantiation.
	 */
	private LDAPServerSetFactory() { }
}
