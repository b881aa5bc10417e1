// Stand-in for Google Analytics' entry point: hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics sInstance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return sInstance;
    }

    /**
     * Ignores trackingId, which Analytics sends hits under.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
