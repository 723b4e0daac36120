package com.evtarix.utils.string;

public class StringUtils {

	/** Null, empty or only white space. */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
