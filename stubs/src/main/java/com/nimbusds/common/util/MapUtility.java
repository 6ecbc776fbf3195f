/*
 * Stand-in for the shared service library's map utility
 * (com.nimbusds.common), written for LdapAuth from its callers.
 */
package com.nimbusds.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map utilities.
 */
public final class MapUtility {


	/**
	 * Returns a copy of the specified map with all keys in lower case.
	 *
	 * @param map The map, {@code null} if none.
	 *
	 * @return The copy, {@code null} for a {@code null} map.
	 */
	public static Map<String,Object> convertMapKeysToLowerCase(final Map<String,Object> map) {

		if (map == null)
			return null;

		Map<String,Object> out = new HashMap<>();

		for (Map.Entry<String,Object> entry: map.entrySet())
			out.put(entry.getKey().toLowerCase(), entry.getValue());

		return out;
	}


	/**
	 * Prevents instantiation.
	 */
	private MapUtility() { }
}
