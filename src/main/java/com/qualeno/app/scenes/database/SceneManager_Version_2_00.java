package com.qualeno.app.scenes.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualeno.app.scenes.Scene_Version_2_00;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.transport.MessageTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stores scenes and their light states in the 'scenes' and 'lights' tables
 * and provides methods for reading and changing those records.
 */
public class SceneManager_Version_2_00 {

    /**
     * The helper is built from the application context, so it outlives the context passed in. The
     * database file name is fixed when the helper is constructed.
     */
    private final SQLiteOpenHelper databaseHelper;

    private Context context;

    /**
     * Creates a new instance of the SceneManager class.  The database is
     * opened with the application context.
     * @param context The context to use for the manager.
     */
    public SceneManager_Version_2_00(Context context) {
        this.databaseHelper = new Schema(context.getApplicationContext());
        this.context = context;
    }

    /**
     * Returns the name of the manager.  This is used as the base of the
     * database file name.
     * @return The name of the manager.
     */
    public static String getName() {
        // This string is the base of the database file name, e.g. "SceneManager.db", or
        // "SceneManager-<uuid>.db" when credentials exist. Changing it points the helper at a
        // different file, so existing scenes would no longer be found.
        return "SceneManager";
    }

    /**
     * Saves the scene into the database.
     * @param sceneId The row id of the scene to update, or Long.MIN_VALUE to
     *                insert a new scene.
     * @param name The name of the scene.
     * @param startTime The alarm start time of the scene.
     * @param fadeTime The alarm fade time of the scene.
     * @param geofenceEnabled Whether the geofence is enabled.
     * @return The row id of an inserted scene or the number of updated rows.
     * If an error occurs, this is Long.MIN_VALUE + 1.
     */
    private long saveScene(long sceneId, String name, long startTime, long fadeTime, boolean geofenceEnabled) {
        new ArrayList<>();

        // The database is closed in the finally block, so each call opens and releases its own
        // handle.
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(Schema.NAME, name);
            // The alarm flag is always written as false, on both insert and update. This is how
            // deleteScene clears an enabled alarm before deleting the scene.
            values.put(Schema.ALARM, false);
            values.put(Schema.ALARM_START, startTime);
            values.put(Schema.ALARM_FADE, fadeTime);
            values.put(Schema.GEOFENCE, geofenceEnabled);

            // With no geofence, the coordinates go back to 0 and the scene counts as inside. With
            // a geofence, the stored coordinates and in-geofence flag are left untouched; on
            // insert they take the column defaults 0, 0 and 1.
            if (!geofenceEnabled) {
                values.put(Schema.LATITUDE, 0);
                values.put(Schema.LONGITUDE, 0);
                values.put(Schema.IN_GEOFENCE, true);
            }

            // A new scene is inserted, an existing one is updated
            if (sceneId == Long.MIN_VALUE) {
                values.put(Schema.LOCATION, ((LUID) null).toString());
                sceneId = database.insertOrThrow(Schema.SCENES_TABLE, null, values);
            } else {
                values.put(Schema.ROWID, sceneId);
                // From here on, sceneId holds the number of updated rows, not a row id.
                sceneId = database.update(Schema.SCENES_TABLE, values, Schema.BY_ID_WHERE, new String[] { Long.toString(sceneId) });
            }

            values.clear();
            // Without this, endTransaction rolls the insert or update back.
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            // This is Long.MIN_VALUE + 1, kept apart from Long.MIN_VALUE, which means "insert" on
            // input. The finally block still runs, and the transaction rolls back.
            return -9223372036854775807L;
        } finally {
            database.endTransaction();
            database.close();
        }

        return sceneId;
    }

    /**
     * Retrieves all of the scenes for the given location.
     * @param location The location to retrieve the scenes for.
     * @return A list containing all of the scenes for the given location.
     */
    public final List<Scene_Version_2_00> getScenes(LUID location) {
        // A null location returns an immutable empty list without touching the database.
        if (location == null) {
            return Collections.emptyList();
        }

        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        List<Scene_Version_2_00> scenes = new ArrayList<>();
        SceneCursor sceneCursor = null;
        try {
            // Create cursors for the tables
            sceneCursor = queryScenesByLocation(database, location);

            // The query orders by row id, so scenes come back in ascending id order. An empty
            // result gives an empty list.
            if (sceneCursor.moveToFirst()) {
                do {
                    long id = sceneCursor.getId();
                    // One light query runs per scene. Colors keep the order the lights table
                    // returns, with no explicit sort.
                    LightStateCursor lightStates = queryLightStates(database, id);
                    List<HSBKColor> payloads = new ArrayList<>();

                    if (lightStates.moveToFirst()) {
                        do {
                            payloads.add(lightStates.readColor());
                        } while (lightStates.moveToNext());
                    }
                    lightStates.close();

                    boolean hasGeofence = sceneCursor.isGeofenceEnabled();
                    scenes.add(new Scene_Version_2_00(id, sceneCursor.getName(), payloads, hasGeofence));
                } while (sceneCursor.moveToNext());
            }

            sceneCursor.close();
        } finally {
            if (sceneCursor == null) {
                database.close();
            }
        }

        return scenes;
    }

    /**
     * Retrieves the SceneCursor for the given location.
     * @param location The location to retrieve the SceneCursor for.
     * @return The SceneCursor for the given location.
     */
    public final SceneCursor getSceneCursor(LUID location) {
        // The open cursor passes to the caller, who must close it. The database is closed here
        // only if the query throws.
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        boolean closeDatabase = true;
        try {
            SceneCursor cursor = queryScenesByLocation(database, location);
            closeDatabase = false;
            return cursor;
        } finally {
            if (closeDatabase) {
                database.close();
            }
        }
    }

    /**
     * Retrieves a cursor of all of the scenes for the given location.
     * @param database The database to query the scenes in.
     * @param location The location to retrieve the scenes for.
     * @return The Cursor for iterating through all the scenes at the given location.
     */
    private static SceneCursor queryScenesByLocation(SQLiteDatabase database, LUID location) {
        // location must not be null, because toString() is called on it directly.
        Cursor sceneCursor = database.query(
                Schema.SCENES_TABLE, Schema.sceneListColumns,
                Schema.BY_LOCATION_WHERE, new String[] { location.toString() },
                null, null, Schema.ROWID, null);
        return new SceneCursor(sceneCursor);
    }

    /**
     * Retrieves a SceneCursor for the given scene ID.
     * @param sceneId The ID of the scene to retrieve.
     * @return The SceneCursor for the given scene.
     */
    private SceneCursor querySceneById(long sceneId) {
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        boolean closeDatabase = true;

        try {
            // Row ids are unique, so the limit of 1 only ends the scan early. As with
            // getSceneCursor, the caller owns and closes the cursor.
            Cursor sceneCursor = database.query(
                    Schema.SCENES_TABLE, Schema.sceneColumns,
                    Schema.BY_ID_WHERE, new String[] { Long.toString(sceneId) },
                    null, null, null, "1");
            closeDatabase = false;
            return new SceneCursor(sceneCursor);
        } finally {
            if (closeDatabase) {
                database.close();
            }
        }
    }

    /**
     * Retrieves a Collection of all the lights in the given scene.
     * @param sceneId The ID of the scene to retrieve the lights for.
     * @return A Collection of all the lights in the given scene.  If none
     * exist, this is an empty Collection.
     */
    private Collection<String> getLightIds(long sceneId) {
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        SceneCursor cursor = null;

        try {
            cursor = new SceneCursor(database.query(
                    Schema.LIGHTS_TABLE, Schema.lightColumns,
                    Schema.BY_SCENE_WHERE, new String[] { Long.toString(sceneId) },
                    null, null, null, null));

            // The column index is looked up once. The cursor starts before the first row, so
            // moveToNext visits every row, including the first.
            int index = cursor.getColumnIndex(Schema.LIGHT);
            Collection<String> lightIds = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                lightIds.add(cursor.getString(index));
            }

            return lightIds;
        } catch (SQLException e) {
            // A failed query is treated like a scene with no lights, so deleteScene still goes on
            // to delete the rows.
            return Collections.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    /**
     * Deletes the given scene off of the database.  If the scene has an
     * enabled alarm, a state message is first sent to each of its lights.
     * @param client The client to use for sending the light messages.
     * @param sceneId The ID of the scene to delete.
     * @return Whether or not the scene was deleted.
     */
    public final boolean deleteScene(Client client, long sceneId) {
        // If the scene alarm is enabled
        SceneCursor sceneCursor = null;
        try {
            // Only a scene whose alarm flag is set is touched before deletion. A missing row goes
            // straight to the delete below.
            sceneCursor = querySceneById(sceneId);
            if (sceneCursor.moveToFirst() && sceneCursor.isAlarmEnabled()) {
                boolean requiresPowerOff = sceneCursor.isAlarmScheduled();
                if (requiresPowerOff) {
                    // Send a state message to each light of the scene
                    for (String id : getLightIds(sceneId)) {
                        Light light = client.getLight(new LUID(id));
                        // Lights the client does not know are skipped without a message.
                        if (light != null) {
                            client.sendMessageTransaction(MessageTransaction.obtain(LightStateCursor.buildSetStateMessage(light)));
                        }
                    }
                }

                // Reset the alarm
                saveScene(sceneCursor.getId(), sceneCursor.getName(), sceneCursor.getAlarmStart(),
                        sceneCursor.getLong(sceneCursor.alarmFadeColumn), sceneCursor.isGeofenceEnabled());
            }
        } finally {
            if (sceneCursor != null) {
                sceneCursor.close();
            }
        }

        boolean success = false;
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        // Start a transaction that contains all the deletion operations as a group
        database.beginTransaction();
        // Light rows and the scene row are deleted in one transaction, so either both go or
        // neither does.
        try {
            // Delete all lights for this scene - it's OK if none exist to be deleted
            database.delete(Schema.LIGHTS_TABLE, Schema.BY_SCENE_WHERE, new String[] { Long.toString(sceneId) });

            // Delete this scene
            database.delete(Schema.SCENES_TABLE, Schema.BY_ID_WHERE, new String[] { Long.toString(sceneId) });

            database.setTransactionSuccessful();
            // success becomes true only after both deletes have run without an SQLException.
            success = true;
        } catch (SQLException e) {
            // The transaction is not marked successful and rolls back
        } finally {
            database.endTransaction();
            database.close();
        }

        return success;
    }

    /**
     * Retrieves the light state cursor for scene id.
     * @param database The database to query for the lights.
     * @param sceneId The id of the scene to query for the lights.
     * @return The Cursor for iterating through all the lights in the given scene.
     */
    static LightStateCursor queryLightStates(SQLiteDatabase database, Long sceneId) {
        // sceneId must not be null, because it is unboxed here.
        String[] whereArgs = { Long.toString(sceneId) };
        Cursor lightCursor = database.query(Schema.LIGHTS_TABLE, Schema.lightStateColumns,
                Schema.BY_SCENE_WHERE, whereArgs, null, null, null, null);
        return new LightStateCursor(lightCursor);
    }

    /**
     * Queries the database for all geofences.
     * @return The GeofenceCursor to iterate through all the Geofences.
     */
    public final GeofenceCursor queryGeofences() {
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        boolean success = false;
        try {
            // GEOFENCE_WHERE is the bare column name, so only rows with a nonzero geofence value
            // match. The caller owns the returned cursor.
            Cursor cursor = database.query(Schema.SCENES_TABLE, Schema.geofenceColumns,
                    Schema.GEOFENCE_WHERE, null, null, null, null, null);
            success = true;
            return new GeofenceCursor(cursor);
        } finally {
            if (!success) {
                database.close();
            }
        }
    }

    /**
     * Closes the Scene Manager.
     */
    public final void close() {
        try {
            // Any RuntimeException from closing the helper is ignored, so close() never throws
            // one.
            databaseHelper.close();
        } catch (RuntimeException e) {
            // XXX: Doesn't matter
        }
    }
}
