/*
 * Stand-in for the host's string helpers (not the real API): format fills the {0}, {1}, ...
 * places of a message with the given values; a place without a value stays as it is.
 */
package com.ibm.commons.util;

public class StringUtil {

	public static String format(String message, Object... params) {
		StringBuilder out = new StringBuilder(message);
		for (int i = 0; params != null && i < params.length; i++) {
			String place = "{" + i + "}";
			String value = String.valueOf(params[i]);
			for (int at = out.indexOf(place); at >= 0; at = out.indexOf(place, at + value.length())) {
				out.replace(at, at + place.length(), value);
			}
		}
		return out.toString();
	}
}
