/*
 * Null-aware checks for an empty string and for a simple email pattern.
 */
package com.privetix.happycam.infrastructure.utils;

import java.util.regex.Pattern;

public class StringUtil {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isEmptyOrNull(String str) {
		// Whitespace-only strings count as non-empty.
		return str == null || str.length() == 0;
	}

	public static boolean isEmailFormat(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
