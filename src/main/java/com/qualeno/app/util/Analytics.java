/*
 * Turns each analytics call into one text line, appends it to an in-memory list and writes it to
 * the debug log. The static overloads forward to the instance ones, and the shorter sendEvent
 * forms pass nulls to the five-argument form. Every track variant goes through track, and all
 * paths end in record. identify and setUserId only change the prefix of lines recorded afterwards.
 */
package com.qualeno.app.util;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Records the app's analytics events on this device only: each event goes to the log and to
 * getEvents(). Nothing is sent to an analytics service, so mixpanel stays null.
 */
public class Analytics {

    public final MixpanelAPI mixpanel = null;

    /**
     * Wrapped with Collections.synchronizedList so record can be called from any thread; iterating
     * it still needs a synchronized block on the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private String userId;

    public Analytics(Context context) {
    }

    public static void sendEvent(Analytics analytics, String screen, String category, String action) {
        analytics.sendEvent(screen, category, action);
    }

    public static void sendEvent(Analytics analytics, String screen, String category, String action, Object label) {
        analytics.sendEvent(screen, category, action, label);
    }

    public static void sendEvent(Analytics analytics, String screen, String category, String action, Object label, Object value) {
        analytics.sendEvent(screen, category, action, label, value);
    }

    public void sendEvent(String screen, String category, String action) {
        sendEvent(screen, category, action, null, null);
    }

    public void sendEvent(String screen, String category, String action, Object label) {
        sendEvent(screen, category, action, label, null);
    }

    public void sendEvent(String screen, String category, String action, Object label, Object value) {
        // A null label or value is left out: ("Home", "Light", "On", null, 5) gives "Home / Light
        // / On = 5".
        record(screen + " / " + category + " / " + action + (label == null ? "" : " / " + label)
                + (value == null ? "" : " = " + value));
    }

    public void track(String event, Object... properties) {
        // Nested arrays are printed in full, so track("open", "a", 2) records "open [a, 2]"; the
        // bracket part is dropped only when null is passed as the array itself.
        record(event + (properties == null ? "" : " " + Arrays.deepToString(properties)));
    }

    public void trackEvent(String event, Object... properties) {
        track(event, properties);
    }

    public void trackEventWithProperties(String event, Object... properties) {
        track(event, properties);
    }

    public void trackEntityEvent(String event, Object... properties) {
        track(event, properties);
    }

    public void log(String message) {
        record(message);
    }

    public void identify(String userId) {
        this.userId = userId;
    }

    public void setUserId(String userId) {
        identify(userId);
    }

    /**
     * Returns the live list, not a copy, so later records show up in it.
     */
    public List<String> getEvents() {
        return events;
    }

    private void record(String event) {
        events.add(event);
        Log.d("Analytics", (userId == null ? "" : userId + ": ") + event);
    }
}
