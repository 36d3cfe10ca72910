package com.qualeno.app.adapters;

/**
 * One row of data. A negative sceneId can be a sentinel for switching a whole location on or off.
 */
public final class SceneItem {
    public final String id;
    public final int iconResId;
    public final long sceneId;
    public final String title;
    public final String description;

    public SceneItem(String id, long scene, int res, String title, String desc) {
        this.id = id;
        this.sceneId = scene;
        this.iconResId = res;
        this.title = title;
        this.description = desc;
    }
}
