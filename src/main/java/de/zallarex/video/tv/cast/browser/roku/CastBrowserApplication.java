/*
 * Holds one analytics Tracker for the whole process, built on the first getTracker call from the
 * ga_tracking_id string. The method is synchronized so that callers on several threads racing on
 * the first call all receive the same tracker.
 */
package de.zallarex.video.tv.cast.browser.roku;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application. It creates the analytics tracker once, on the first request.
 */
public class CastBrowserApplication extends Application {

    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }
}
