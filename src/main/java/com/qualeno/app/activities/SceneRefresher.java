/*
 * Refreshes the activity's location pager: copies the location map's keys into the adapter, then
 * notifies it so pages redraw.
 */
package com.qualeno.app.activities;

import com.qualeno.app.adapters.LocationPagerAdapter;

import java.util.ArrayList;

final class SceneRefresher implements Runnable {
    final SceneActivationActivity activity;

    SceneRefresher(SceneActivationActivity sceneActivationActivity) {
        this.activity = sceneActivationActivity;
    }

    @Override
    public final void run() {
        LocationPagerAdapter pagerAdapter = this.activity.adapter;
        // A copied list rather than the live key view, so later map edits stay hidden until this
        // runs again.
        pagerAdapter.locationIds = new ArrayList(this.activity.locations.keySet());
        pagerAdapter.notifyDataSetChanged();
    }
}
