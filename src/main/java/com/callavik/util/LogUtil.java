package com.callavik.util;

import com.callavik.Log;

public class LogUtil {

	/**
	 * Logs msg under the caller's class name and method.
	 */
	public static void d(Object caller, String method, String msg) {
		Log.d(caller.getClass().getName(), method + ": " + msg);
	}
}
