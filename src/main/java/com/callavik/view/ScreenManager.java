package com.callavik.view;

import android.app.Activity;

import java.util.Stack;

/**
 * The app's screens, newest on top.
 */
public class ScreenManager {

	private static final ScreenManager instance = new ScreenManager();

	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static ScreenManager getScreenManager() {
		return instance;
	}

	public synchronized void pushActivity(Activity activity) {
		activityStack.push(activity);
	}

	/**
	 * Closes the newest screen.
	 */
	public synchronized void popActivity() {
		if (!activityStack.isEmpty()) {
			popActivity(activityStack.peek());
		}
	}

	/**
	 * Closes the given screen and takes it off the stack.
	 */
	public synchronized void popActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	public synchronized void popAllActivity() {
		while (!activityStack.isEmpty()) {
			popActivity(activityStack.peek());
		}
	}

	public synchronized int getAcitivityNumber() {
		return activityStack.size();
	}
}
