// Stand-in for the Google Analytics v1 tracker (its jar was never published to a registry). Analytics is not rebuilt:
// sessions start and stop, and page views are dropped.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void setAnonymizeIp(boolean anonymizeIp) {
    }

    public void setDebug(boolean debug) {
    }

    public void setUseServerTime(boolean useServerTime) {
    }

    public void startNewSession(String accountId, int dispatchPeriodSeconds, Context context) {
    }

    public void stopSession() {
    }

    public void trackPageView(String pageUrl) {
    }
}
