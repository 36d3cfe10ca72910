package com.qualeno.app.interfaces;

import com.qualeno.app.util.Location;

/**
 * Looks up a location by its ID and returns a Location object with the
 * name and scenes of that location.
 */
public interface LocationProvider {
	/**
	 * SceneListFragment reads the name of the result at once, so this must never return null.
	 */
	Location getLocation(final String locationId);
}
