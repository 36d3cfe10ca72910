/*
 * Sets up the app process. onCreate loads the white temperature labels into Whites before any
 * activity starts. The static getters reach the one Analytics from any Context by casting its
 * application context, and getTracker and get are the same call as getAnalytics.
 */
package com.qualeno.app;

import android.content.Context;
import android.content.Intent;

import com.qualeno.app.util.Analytics;
import com.qualeno.app.util.Whites;
import com.qualeno.lifx.service.LifxService;

/**
 * The app's Application. It loads the white temperature profiles at start and hands out the
 * Analytics from any context of the app.
 */
public class LifxApplication extends AnalyticsApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Whites.INSTANCE.loadTemperatureLabels(this);
    }

    public static Analytics getAnalytics(Context context) {
        // Throws ClassCastException if the application context is not an AnalyticsApplication.
        return ((AnalyticsApplication) context.getApplicationContext()).getAnalytics();
    }

    public static Analytics getTracker(Context context) {
        return getAnalytics(context);
    }

    public static Analytics get(Context context) {
        return getAnalytics(context);
    }

    /**
     * Drops the signed-in user's stored data through LifxService's log-out path.
     */
    public static void resetPreferences(Context context) {
        // startService is asynchronous, so this returns before LifxService has dropped anything.
        context.startService(new Intent(context, LifxService.class)
                .putExtra(LifxService.EXTRA_ACTION_LOG_OUT, true));
    }
}
