package com.qualeno.app.activities;

import com.qualeno.app.adapters.SceneGroupAdapter;

import java.util.ArrayList;

/**
 * Copies the map keys, in sorted order, into a fresh list for the pager adapter, so later map
 * swaps leave the list untouched, then notifies the adapter.
 */
final class SceneRefresher implements Runnable {
    final SceneActivationActivity activity;

    SceneRefresher(SceneActivationActivity sceneActivationActivity) {
        this.activity = sceneActivationActivity;
    }

    @Override
    public final void run() {
        SceneGroupAdapter sceneGroupAdapter = this.activity.pagerAdapter;
        sceneGroupAdapter.locationIds = new ArrayList(this.activity.sceneGroups.keySet());
        sceneGroupAdapter.d.notifyChanged();
    }
}
