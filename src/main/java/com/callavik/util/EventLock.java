package com.callavik.util;

/**
 * Blocks the Now Playing buttons while a skip or a station change runs.
 */
public class EventLock {

	private static volatile boolean isLock = false;

	public static void lock() {
		isLock = true;
	}

	public static void free() {
		isLock = false;
	}

	public static boolean isLock() {
		return isLock;
	}
}
