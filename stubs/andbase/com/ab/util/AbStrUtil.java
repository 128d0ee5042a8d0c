/*
 * Replacement for the AndBase library's AbStrUtil, written from the app's callers: the empty test
 * and the mainland mobile number test.
 */
package com.ab.util;

public class AbStrUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** 11 digits, the first 1 and the second 3 to 9. */
	public static boolean isMobileNo(String str) {
		return str != null && str.matches("1[3-9][0-9]{9}");
	}
}
