// Stand-in for Google Analytics v4's GoogleAnalytics (play-services-analytics-impl is not served). Analytics is not
// rebuilt: trackers are made and their hits dropped.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodSeconds) {
    }

    public void setAppOptOut(boolean optOut) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
