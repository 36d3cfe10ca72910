/*
 * Wraps a cursor over scene rows, resolves each column index once at construction and exposes
 * typed readers for the current row. Integer flag columns are read as booleans by testing for
 * nonzero.
 */
package com.qualeno.app.scenes.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Keeps track of scene columns
 */
public class SceneCursor extends CursorWrapper {
	private final int idColumn;
	private final int nameColumn;
	private final int locationColumn;
	private final int alarmColumn;
	private final int alarmStartColumn;
	final int alarmFadeColumn;
	private final int geofenceColumn;


	public SceneCursor(final Cursor cursor) {
		super(cursor);

		idColumn = cursor.getColumnIndex("_id");
		nameColumn = cursor.getColumnIndex("name");
		locationColumn = cursor.getColumnIndex("location");
		alarmColumn = cursor.getColumnIndex("alarm");
		alarmStartColumn = cursor.getColumnIndex("alarm_start");
		alarmFadeColumn = cursor.getColumnIndex("alarm_fade");
		geofenceColumn = cursor.getColumnIndex("geofence");
	}

	public final long getId() {
		return getLong(idColumn);
	}

	public final String getName() {
		return getString(nameColumn);
	}

	public final boolean isAlarmEnabled() {
		final int val = getInt(alarmColumn);
		return (val != 0);
	}

	public final long getAlarmStart() {
		return getLong(alarmStartColumn);
	}

	public final boolean isAlarmScheduled() {
		// Compares against the current time in milliseconds: an enabled alarm whose start was one
		// minute ago returns false, and one an hour ahead returns true.
		return isAlarmEnabled() && getAlarmStart() > System.currentTimeMillis();
	}

	public final boolean isGeofenceEnabled() {
		// A missing geofence column has index -1, which counts as disabled instead of being read.
		return (geofenceColumn >= 0 && getInt(geofenceColumn) != 0);
	}

}
