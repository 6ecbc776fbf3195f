package com.nimbusds.ldapauth;

import com.codahale.metrics.Meter;
import com.nimbusds.ldapauth.util.MetricUtils;

import net.minidev.json.JSONObject;

/**
 * Usage meters.
 */
public class UsageMeters {
	
	
	/**
	 * Meter for the number of successful authentication requests.
	 */
	public final Meter successfulAuthRequests = new Meter();
	
	
	/**
	 * Meter for the number of unsuccessful authentication requests (due
	 * to incorrect username or password).
	 */
	public final Meter badAuthRequests = new Meter();
	
	
	/**
	 * Meter for the number of server errors (due to backend issues like
	 * LDAP unavailability).
	 */
	public final Meter serverErrors = new Meter();
	
	
	/**
	 * Returns the usage stats as a JSON object.
	 * 
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
	
		// The JSON keys match the field names and form the monitor.usage.getStats output.
		// serverErrors is marked in LdapAuthRequestHandler.process for backend and internal error
		// codes only.
		JSONObject o = new JSONObject();
		
		o.put("successfulAuthRequests", MetricUtils.toJSONObject(successfulAuthRequests));
		o.put("badAuthRequests", MetricUtils.toJSONObject(badAuthRequests));
		o.put("serverErrors", MetricUtils.toJSONObject(serverErrors));
		
		return o;
	}
}
