/*
 * Stand-in for the shared service library's LDAP connection pool metrics
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.ldap;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPConnectionPoolStatistics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The figures of an LDAP connection pool as gauges named
 * "&lt;prefix&gt;.&lt;figure&gt;".
 */
public class LDAPConnectionPoolMetrics implements MetricSet {


	/**
	 * The gauges by name.
	 */
	private final Map<String,Metric> metrics = new LinkedHashMap<>();


	/**
	 * The connection pool.
	 */
	private final LDAPConnectionPool pool;


	/**
	 * Creates new metrics for the specified LDAP connection pool.
	 *
	 * @param pool   The LDAP connection pool.
	 * @param prefix The metric name prefix.
	 */
	public LDAPConnectionPoolMetrics(final LDAPConnectionPool pool, final String prefix) {

		this.pool = pool;

		add(prefix + ".availableConnections", s -> (long)s.getNumAvailableConnections());
		add(prefix + ".maxAvailableConnections", s -> (long)s.getMaximumAvailableConnections());
		add(prefix + ".successfulConnectionAttempts", LDAPConnectionPoolStatistics::getNumSuccessfulConnectionAttempts);
		add(prefix + ".failedConnectionAttempts", LDAPConnectionPoolStatistics::getNumFailedConnectionAttempts);
		add(prefix + ".successfulCheckouts", LDAPConnectionPoolStatistics::getNumSuccessfulCheckouts);
		add(prefix + ".failedCheckouts", LDAPConnectionPoolStatistics::getNumFailedCheckouts);
		add(prefix + ".releasedValidConnections", LDAPConnectionPoolStatistics::getNumReleasedValid);
		add(prefix + ".closedDefunctConnections", LDAPConnectionPoolStatistics::getNumConnectionsClosedDefunct);
		add(prefix + ".closedExpiredConnections", LDAPConnectionPoolStatistics::getNumConnectionsClosedExpired);
		add(prefix + ".closedUnneededConnections", LDAPConnectionPoolStatistics::getNumConnectionsClosedUnneeded);
	}


	/**
	 * Adds a gauge over a figure of the pool statistics.
	 *
	 * @param name   The gauge name.
	 * @param figure Reads the figure from the statistics.
	 */
	private void add(final String name, final Function<LDAPConnectionPoolStatistics,Long> figure) {

		metrics.put(name, (Gauge<Long>) () -> figure.apply(pool.getConnectionPoolStatistics()));
	}


	@Override
	public Map<String,Metric> getMetrics() {

		return metrics;
	}
}
