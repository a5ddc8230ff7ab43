/*
 * Null-safe check that treats null and the empty string alike as empty.
 */
package com.dorlenex.mdw.core.util;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}
}
