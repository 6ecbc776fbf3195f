package com.nimbusds.ldapauth.util;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;

import net.minidev.json.JSONObject;

import java.util.Map;

/**
 * Converts metrics to JSON.
 */
public final class MetricUtils {


	/**
	 * Returns the count and the rates of the specified meter as a JSON
	 * object.
	 *
	 * @param meter The meter.
	 *
	 * @return The JSON object with members "count", "meanRate",
	 *         "oneMinuteRate", "fiveMinuteRate" and "fifteenMinuteRate".
	 */
	public static JSONObject toJSONObject(final Meter meter) {

		JSONObject o = new JSONObject();
		o.put("count", meter.getCount());
		o.put("meanRate", meter.getMeanRate());
		o.put("oneMinuteRate", meter.getOneMinuteRate());
		o.put("fiveMinuteRate", meter.getFiveMinuteRate());
		o.put("fifteenMinuteRate", meter.getFifteenMinuteRate());
		return o;
	}


	/**
	 * Returns the current values of the specified metrics as a JSON
	 * object, by metric name: a gauge's value, or a counter's or meter's
	 * count.
	 *
	 * @param metricSet The metrics.
	 *
	 * @return The JSON object.
	 */
	public static JSONObject toJSONObject(final MetricSet metricSet) {

		JSONObject o = new JSONObject();

		for (Map.Entry<String,Metric> entry: metricSet.getMetrics().entrySet()) {

			Metric metric = entry.getValue();

			if (metric instanceof Gauge)
				o.put(entry.getKey(), ((Gauge<?>)metric).getValue());
			else if (metric instanceof Counting)
				o.put(entry.getKey(), ((Counting)metric).getCount());
		}

		return o;
	}


	/**
	 * Prevents instantiation.
	 */
	private MetricUtils() { }
}
