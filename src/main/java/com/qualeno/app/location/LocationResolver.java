package com.qualeno.app.location;

import com.qualeno.app.color.LocationInfo;

/**
 * Looks up a location by its ID and returns a LocationInfo object with the
 * name and scenes of that location.
 */
public interface LocationResolver {
	/**
	 * SceneListFragment reads the name of the result at once, so this must never return null.
	 */
	LocationInfo findLocation(final String locationId);
}
