/*
 * Creates the app's one Analytics on first request and returns that same instance afterwards;
 * synchronized keeps two threads from building two.
 */
package com.qualeno.app;

import android.app.Application;

import com.qualeno.app.util.Analytics;

/**
 * An Application that owns the app's one Analytics.
 */
public class AnalyticsApplication extends Application {

    private Analytics analytics;

    public synchronized Analytics getAnalytics() {
        if (analytics == null) {
            analytics = new Analytics(this);
        }
        return analytics;
    }
}
