package com.qualeno.app.views;

import com.qualeno.app.color.LocationInfo;
import com.qualeno.app.adapters.SceneAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates the list of scenes to include all scenes in this location
 *
 */
final class SceneListUpdater implements Runnable {

    final SceneListFragment fragment;
    final LocationInfo location;

    SceneListUpdater(SceneListFragment fragment, LocationInfo location) {
        this.fragment = fragment;
        this.location = location;
    }

    @Override
    public final void run() {
        SceneAdapter adapter = fragment.adapter;
        List scenes = location.scenes;
        // A null scene list becomes empty. Otherwise the location's own list is shared with the
        // adapter, not copied.
        adapter.scenes = scenes == null ? new ArrayList() : scenes;
        adapter.notifier.notifyChanged();
    }
}
