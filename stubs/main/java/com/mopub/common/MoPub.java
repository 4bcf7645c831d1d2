// Stand-in for the MoPub SDK settings: no ad is fetched, so the location setting changes nothing.
package com.mopub.common;

public class MoPub {

	public enum LocationAwareness {
		NORMAL
	}

	/**
	 * Has an empty body; MoPub uses this setting to decide how much location data goes with ad
	 * requests.
	 */
	public static void setLocationAwareness(LocationAwareness awareness) {
	}
}
