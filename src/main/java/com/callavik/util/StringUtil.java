package com.callavik.util;

import android.graphics.Paint;

public class StringUtil {

	private static final String ELLIPSIS = "...";

	/**
	 * The part of str before the first c, trimmed; str itself when it has no c; null for null.
	 * For example "Song [Live]" and '[' give "Song", "215.3" and '.' give "215".
	 */
	public static String subStr(String str, char c) {
		if (str == null) {
			return null;
		}
		int index = str.indexOf(c);
		return index < 0 ? str : str.substring(0, index).trim();
	}

	/**
	 * The part of str up to and including its last c, so that parameters can follow it; str
	 * itself when it has no c.
	 */
	public static String userSubString(String str, char c) {
		int index = str.lastIndexOf(c);
		return index < 0 ? str : str.substring(0, index + 1);
	}

	public static boolean isURLStr(String str) {
		return str != null && (str.startsWith("http://") || str.startsWith("https://"));
	}

	/**
	 * str cut to fit width pixels in paint's text size, with "..." where it was cut.
	 */
	public static String limitedDisplayStr(String str, int width, Paint paint) {
		if (paint.measureText(str) <= width) {
			return str;
		}
		int end = str.length();
		while (end > 0 && paint.measureText(str.substring(0, end) + ELLIPSIS) > width) {
			end--;
		}
		return str.substring(0, end) + ELLIPSIS;
	}

	/**
	 * As limitedDisplayStr, for a text that may be missing: null gives "".
	 */
	public static String limitedDisplayStr2(String str, int width, Paint paint) {
		return str == null ? "" : limitedDisplayStr(str, width, paint);
	}

	public static String limitedDisplayTitle(String title, int width, Paint paint) {
		return limitedDisplayStr(title, width, paint);
	}

	/**
	 * The width of one character in paint's text size.
	 */
	public static float getCharSpace(Paint paint) {
		return paint.measureText("0");
	}
}
