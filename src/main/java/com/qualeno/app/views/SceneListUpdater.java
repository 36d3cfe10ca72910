/*
 * Runnable that puts a location's scenes into the fragment's adapter and tells the list to redraw.
 */
package com.qualeno.app.views;

import com.qualeno.app.adapters.CommandListAdapter;
import com.qualeno.app.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates the list of scenes to include all scenes in this location
 *
 */
final class SceneListUpdater implements Runnable {

    final SceneListFragment fragment;
    final Location location;

    SceneListUpdater(SceneListFragment fragment, Location location) {
        this.fragment = fragment;
        this.location = location;
    }

    @Override
    public final void run() {
        CommandListAdapter adapter = fragment.adapter;
        List scenes = location.scenes;
        // A null scene list becomes an empty list, so the adapter never holds null.
        adapter.scenes = scenes == null ? new ArrayList() : scenes;
        adapter.notifyDataSetChanged();
    }
}
