/*
 * Stand-in for Google's old mobile analytics tracker, which no registry serves. Page views are
 * queued and dispatch() drops them: nothing is sent.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private final List<String> pageViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public synchronized void trackPageView(String page) {
		pageViews.add(page);
	}

	public synchronized void dispatch() {
		pageViews.clear();
	}
}
