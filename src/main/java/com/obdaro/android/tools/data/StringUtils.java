package com.obdaro.android.tools.data;

public enum StringUtils {
	;

	/** Regex character class matching any whitespace, including the non-breaking and unicode spaces */
	public static final String WHITESPACE_CHARCLASS =
		"[\\s\\u00A0\\u1680\\u180E\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]";
}
