/*
 * Stand-in for the shared service library's LDAP server connection pool
 * details (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.config;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

/**
 * LDAP server details with connection pool settings.
 */
public class LDAPServerConnectionPoolDetails extends LDAPServerDetails {


	/**
	 * The maximum number of connections kept in the pool.
	 */
	public final int connectionPoolSize;


	/**
	 * The maximum time in milliseconds to wait for a pooled connection,
	 * zero for no wait.
	 */
	public final int connectionPoolMaxWaitTime;


	/**
	 * Creates a new LDAP server connection pool details instance.
	 *
	 * @param prefix The property key prefix, empty string if not
	 *               applicable.
	 * @param props  The properties. Must not be {@code null}.
	 *
	 * @throws PropertyParseException On a property parse exception.
	 */
	public LDAPServerConnectionPoolDetails(final String prefix, final Properties props)
		throws PropertyParseException {

		super(prefix, props);

		PropertyRetriever pr = new PropertyRetriever(props);

		connectionPoolSize = pr.getOptInt(prefix + "connectionPoolSize", 5);

		connectionPoolMaxWaitTime = pr.getOptInt(prefix + "connectionPoolMaxWaitTime", 500);
	}


	@Override
	public void log() {

		super.log();
		LOG.info("LDAP server connection pool size: " + connectionPoolSize);
		LOG.info("LDAP server connection pool max wait time: " + connectionPoolMaxWaitTime + " ms");
	}
}
