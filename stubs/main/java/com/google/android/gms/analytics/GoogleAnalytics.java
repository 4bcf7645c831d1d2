// Stand-in for Google Analytics: no hit leaves the device; the app's opt-out setting and its trackers live here.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Context application;
	private volatile boolean appOptOut;

	private GoogleAnalytics(Context application) {
		this.application = application;
	}

	/**
	 * One instance per application.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.application != application) {
			instance = new GoogleAnalytics(application);
		}
		return instance;
	}

	public void setAppOptOut(boolean optOut) {
		appOptOut = optOut;
	}

	boolean getAppOptOut() {
		return appOptOut;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}
}
