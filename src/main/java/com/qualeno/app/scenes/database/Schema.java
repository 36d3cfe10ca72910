/*
 * Defines the table and column names, where clauses and column lists that the scene manager's
 * queries use, and opens a SQLite database file named per signed-in account. onCreate builds a
 * scenes table indexed by location and a lights table that holds one row per light per scene.
 * onUpgrade drops both tables and rebuilds them, so any change of schema version throws away every
 * stored scene and light state.
 */
package com.qualeno.app.scenes.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

class Schema extends SQLiteOpenHelper {

    static final String SCENES_TABLE = "scenes";
    static final String LIGHTS_TABLE = "lights";

    // Shared columns
    static final String ROWID = BaseColumns._ID;
    static final String NAME = "name";

    // Scenes columns
    static final String LOCATION = "location";
    static final String ALARM = "alarm";
    static final String ALARM_START = "alarm_start";
    static final String ALARM_FADE = "alarm_fade";
    static final String GEOFENCE = "geofence";
    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";
    static final String IN_GEOFENCE = "in_geofence";

    // Lights columns
    static final String SCENE = "scene";
    static final String LIGHT = "light";
    static final String POWER = "power";
    static final String HUE = "hue";
    static final String SATURATION = "saturation";
    static final String BRIGHTNESS = "brightness";
    static final String KELVIN = "kelvin";

    // Where clause shared by selects, updates, and deletes

    static final String BY_ID_WHERE = ROWID + " = ?";
    static final String BY_LOCATION_WHERE = LOCATION + " = ?";
    static final String BY_SCENE_WHERE =  SCENE + " = ?";
    /**
     * The column itself is the whole where clause, so only rows whose geofence integer is non-zero
     * (true) are returned.
     */
    static final String GEOFENCE_WHERE = GEOFENCE;

    /**
     * Used by queryScenesByLocation, so it carries only what a scene list needs.
     */
    public static final String[] sceneListColumns = { ROWID, NAME, ALARM, ALARM_START, GEOFENCE };
    /**
     * Used by querySceneById; deleteScene reads alarm_fade from it when it resets an alarm.
     */
    public static final String[] sceneColumns = { ROWID, NAME, LOCATION, ALARM, ALARM_START, ALARM_FADE, GEOFENCE };
    public static final String[] sceneSummaryColumns = { ROWID, ALARM, ALARM_START, ALARM_FADE };
    public static final String[] lightColumns = { LIGHT };
    public static final String[] lightStateColumns = { LIGHT, POWER, HUE, SATURATION, BRIGHTNESS, KELVIN };
    public static final String[] geofenceColumns = { ROWID, LATITUDE, LONGITUDE, IN_GEOFENCE};
    public static final String[] inGeofenceColumn = { IN_GEOFENCE };

    public Schema(Context context) {
        // When an existing file has a lower version than 3, SQLiteOpenHelper calls onUpgrade,
        // which wipes both tables.
        super(context, databaseNameFor(context), null, 3);
    }

    // The database file is per account when credentials are present
    private static String databaseNameFor(Context context) {
        // With credentials whose UUID is u, the file is "SceneManager-u.db"; without credentials
        // it is "SceneManager.db", so each account keeps its own scenes.
        TokenCredentials credentials = AndroidCloudConfiguration.getCredentials(context);
        return credentials == null ?
                SceneManager_Version_2_00.getName() + ".db" :
                String.format("%s-%s.db", SceneManager_Version_2_00.getName(), credentials.getUUID());
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // These defaults (0 for latitude and longitude, 1 for in_geofence) match the values
        // saveScene writes when a scene has no geofence.
        database.execSQL("create table if not exists " + SCENES_TABLE + " ("
                + ROWID      + " integer primary key, "
                + NAME       + " text not null, "
                + LOCATION   + " text not null, "
                + ALARM      + " integer, "
                + ALARM_START + " integer, "
                + ALARM_FADE + " integer, "
                + GEOFENCE   + " integer, "
                + LATITUDE   + " real default 0, "
                + LONGITUDE  + " real default 0, "
                + IN_GEOFENCE+ " integer default 1"
                + ");");
        // Serves BY_LOCATION_WHERE lookups; dropping the table in onUpgrade also drops this index,
        // so recreating it there does not clash.
        database.execSQL("create index " + SCENES_TABLE + "_" + LOCATION + "_idx on " + SCENES_TABLE + "(" + LOCATION + ");");

        // The unique pair lets a light appear at most once in a scene; inserting a second row for
        // the same scene and light fails with a constraint error.
        database.execSQL("create table if not exists " + LIGHTS_TABLE + " ("
                + ROWID      + " integer primary key, "
                + SCENE      + " integer not null, "
                + LIGHT      + " text not null, "
                + POWER      + " integer, "
                + HUE        + " integer, "
                + SATURATION + " integer, "
                + BRIGHTNESS + " integer, "
                + KELVIN     + " integer, "
                + "foreign key (" + SCENE + ") REFERENCES " + LIGHTS_TABLE + "(" + ROWID + "),"
                + "unique (" + SCENE + ", " + LIGHT + ") "
                + ");");
        // Indexes lights by light id across all scenes.
        database.execSQL("create index " + LIGHTS_TABLE + "_" + LIGHT + "_idx on " + LIGHTS_TABLE + "(" + LIGHT + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            // Lights are dropped before scenes, and onCreate then rebuilds both empty.
            database.execSQL("drop table " + LIGHTS_TABLE);
            database.execSQL("drop table " + SCENES_TABLE);
            onCreate(database);
        }
    }
}
