package com.qualeno.app.color;

import java.util.List;

/**
 * Holds the name and list of available scenes for any given location.
 */
public final class LocationInfo {

	public final List scenes;
	private final String locationId;
	public final String name;

	/**
	 * Creates a new LocationInfo object with the parameters passed in
	 *
	 * @param locationId
	 *            The ID of this location
	 * @param name
	 *            The name of this location
	 * @param scenes
	 *            The list of scenes for this location
	 */
	public LocationInfo(final String locationId, final String name, final List scenes) {
		// The list is stored as given, not copied, and may be null; SceneListUpdater turns null
		// into an empty list.
		this.scenes = scenes;
		this.locationId = locationId;
		this.name = name;
	}
}
