/*
 * Holder with final fields tying a location id and label to its command list and icon for one
 * page.
 */
package com.qualeno.app.util;

import android.graphics.drawable.Drawable;

import com.qualeno.app.adapters.CommandListAdapter;

import java.util.List;

/**
 * A page of the watch's scene screen: a location's id and label, its commands and its icon.
 */
public class Location {
    public final String id;
    public final String label;
    /**
     * The caller's list is stored as given, not copied.
     */
    public final List<CommandListAdapter.Command> scenes;
    public final Drawable icon;

    public Location(String id, String label, List<CommandListAdapter.Command> scenes, Drawable icon) {
        this.id = id;
        this.label = label;
        this.scenes = scenes;
        this.icon = icon;
    }
}
