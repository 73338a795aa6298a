// Stand-in for the old analytics tracker (com.google.android.apps.analytics): it only logs.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "AnalyticsStandIn";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.i(TAG, "session " + accountId);
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page " + page);
	}

	/**
	 * Always true and sends nothing, whereas the library's dispatch sends the queued hits.
	 */
	public boolean dispatch() {
		Log.i(TAG, "dispatch");
		return true;
	}

	public void stopSession() {
		Log.i(TAG, "stop");
	}
}
