/*
 * Wraps a cursor over geofence rows and looks up the id, latitude, longitude and in_geofence
 * column indices once, so package code can read each row by index; a missing column gives -1.
 */
package com.qualeno.app.scenes.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Cursor over the geofences table that remembers its column indices
 */
public class GeofenceCursor extends CursorWrapper {

	final int idColumn;
	final int inGeofenceColumn;
	final int latitudeColumn;
	final int longitudeColumn;

	public GeofenceCursor(Cursor cursor) {
		super(cursor);

		idColumn = getColumnIndex("_id");
		latitudeColumn = getColumnIndex("latitude");
		longitudeColumn = getColumnIndex("longitude");
		inGeofenceColumn = getColumnIndex("in_geofence");
	}
}
