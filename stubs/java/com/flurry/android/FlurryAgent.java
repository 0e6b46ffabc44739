/*
 * Stand-in for the Flurry analytics SDK, which no registry here serves: only the members that
 * FlurryWrapper calls. It keeps the session state and logs each event with its parameters under the
 * tag "FlurryAgent"; nothing is sent over the network.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private static boolean logEnabled = false;
	private static boolean logEvents = false;
	private static String apiKey = null;
	private static Context sessionContext = null;

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setLogEvents(boolean enabled) {
		logEvents = enabled;
	}

	public static void onStartSession(Context context, String key) {
		sessionContext = context;
		apiKey = key;
		Log.i(TAG, "session started, key " + key + ", debug log " + logEnabled);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended" + (context == sessionContext ? "" : " (no session for this context)"));
		sessionContext = null;
	}

	public static void logEvent(String eventName) {
		logEvent(eventName, null);
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		if (logEvents) {
			Log.i(TAG, "event " + eventName + (parameters == null ? "" : " " + parameters)
					+ (sessionContext == null ? " (outside a session)" : ""));
		}
	}
}
