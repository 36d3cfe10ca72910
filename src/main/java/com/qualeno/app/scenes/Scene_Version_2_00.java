/*
 * Holds one scene read from the old scene storage during migration: its old numeric id, name,
 * light colors and geofence flag.
 */
package com.qualeno.app.scenes;

import com.qualeno.core.model.HSBKColor;

import java.util.List;

/**
 * A scene as stored by the v2.00 scene implementation
 */
public class Scene_Version_2_00 {
	public long sceneId;
	public String name;
	public boolean geofenceEnabled = false;
	private List<HSBKColor> colors;

	public Scene_Version_2_00(long sceneId, String name, List<HSBKColor> colors, boolean isGeofenceEnabled) {
		this.sceneId = sceneId;
		this.name = name;
		this.colors = colors;
		geofenceEnabled = isGeofenceEnabled;
	}
}
