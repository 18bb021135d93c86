/*
 * Treats null and zero-length strings alike as empty; whitespace counts as content.
 */
package com.netease.apkprotect;

public class StringUtils {

	public static boolean isEmpty(String src) {
		if (null == src || src.length() == 0) {
			return true;
		}
		return false;
	}
}
