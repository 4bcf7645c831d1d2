// Stand-in for the Google Analytics tracker: each hit it is sent is kept in the log (tag "Tracker") instead of being sent, and dropped if the app opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

	private final GoogleAnalytics analytics;
	private final String trackingId;
	private volatile String screenName;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	/**
	 * The screen name goes with every later hit.
	 */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Logs one line: "hit {tid=..., type=..., category=..., ...}".
	 */
	public void send(Map<String, String> params) {
		if (analytics.getAppOptOut()) {
			return;
		}
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("tid", trackingId);
		hit.putAll(params);
		if (screenName != null) {
			hit.put("screen", screenName);
		}
		Log.i("Tracker", "hit " + hit);
	}
}
