package com.qualeno.app.scenes.geofence;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.qualeno.core.entity.LUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * State lives in the default shared preferences: one string set of scene ids under idListKey, plus
 * one JSON item per id under a key built by getItemKey.
 */
public class GeofenceManager {
    private static final String className = GeofenceManager.class.getName();
    private static final String idListKey = className + ".geofence_id_list";
    private static final String itemPrefix = className + ".geofence_item_prefix";
    
    /**
     * The instance of the GeofenceManager.
     */
    private static GeofenceManager instance = null;

    private static String getItemKey(String sceneId) {
        // Example: scene id "abc" gives
        // "com.qualeno.app.scenes.geofence.GeofenceManager.geofence_item_prefix.abc".
        return itemPrefix + "." + sceneId;
    }

    /**
     * The geofences, indexed by the scene ID.
     */
    Map<LUID, SceneGeofence> geofences = new HashMap<>();

    /**
     * Creates a new GeofenceManager with the geofences saved in the preferences.
     * @param context The context for the geofence manager.
     */
    private GeofenceManager(Context context) {
        loadGeofences(context);
    }

    /**
     * Gets the GeofenceManager for the given context.
     * @param context The context to obtain the geofence manager from.
     * @return The GeofenceManager for the given context.
     */
    public static GeofenceManager getInstance(Context context) {
        // The first caller's context loads the preferences. Later calls return the same instance
        // whatever context they pass.
        if (instance == null) {
            instance = new GeofenceManager(context);
        }

        return instance;
    }

    /**
     * The class to hold the geofence items.
     */
    public static class SceneGeofence {

        /**
         * The LUID of the scene.
         */
        @SerializedName("sceneId")
        String sceneId;

        /**
         * The latitude of the geofence.  A value near 0 means that the
         * geofence has no location yet.
         */
        @SerializedName("latitude")
        Double latitude;

        /**
         * The longitude of the geofence.  A value near 0 means that the
         * geofence has no location yet.
         */
        @SerializedName("longitude")
        Double longitude;

        /**
         * Whether the geofence is enabled for the scene ID.
         */
        @SerializedName("enabled")
        Boolean enabled;

        /**
         * Whether the lights are already within the geofence.
         */
        @SerializedName("withinGeofence")
        Boolean withinGeofence;

        /**
         * Whether the geofence has a location.
         * @return True if neither the latitude nor the longitude of the
         * geofence is within 0.001 of 0.0.
         */
        public final boolean hasLocation() {
            // Both coordinates must be farther than 0.001 from zero. For example, latitude 0.0005
            // with longitude 10 still counts as no location. Both fields must be non-null, because
            // they are unboxed.
            return Math.abs(latitude) > 0.001 && Math.abs(longitude) > 0.001;
        }

        /**
         * Gets the sceneId for the geofence.
         * @param geofence The geofence to get the sceneID from.
         * @return The sceneId for the geofence.
         */
        public static String getSceneId(SceneGeofence geofence) {
            return geofence.sceneId;
        }

        /**
         * Retrieves the latitude for the given geofence.
         * @param geofence The geofence to retrieve the latitude from.
         * @return The latitude for the given geofence.
         */
        public static Double getLatitude(SceneGeofence geofence) {
            return geofence.latitude;
        }

        /**
         * Retrieves the longitude for the given geofence.
         * @param geofence The geofence to retrieve the longitude from.
         * @return The longitude for the given geofence.
         */
        public static Double getLongitude(SceneGeofence geofence) {
            return geofence.longitude;
        }

        /**
         * Determines whether the location was within the geofence.
         * @param geofence The geofence to determine the in-geofence status for.
         * @return The value of the in-geofence status for the geofence.
         */
        public static Boolean getWithinGeofence(SceneGeofence geofence) {
            return geofence.withinGeofence;
        }
    }

    private void loadGeofences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> geofenceIds = prefs.getStringSet(idListKey, null);
        if (geofenceIds != null) {
            for (String geofenceId : geofenceIds) {
                // A missing item reads as "{}", which parses to a geofence with a null sceneId and
                // is skipped.
                String json = prefs.getString(getItemKey(geofenceId), "{}");
                SceneGeofence geofence = new Gson().fromJson(json, SceneGeofence.class);
                if (geofence.sceneId != null) {
                    // Entries are keyed by the id from the list, not by the sceneId inside the
                    // JSON. Loading only adds or replaces entries and never removes one.
                    geofences.put(new LUID(geofenceId), geofence);
                }
            }
        }
    }

    /**
     * Determines whether the geofence for the given scene ID is enabled.
     * @param sceneId The scene ID to check if the geofence is enabled for.
     * @return True if the geofence for that scene is enabled.
     */
    public final boolean isEnabled(LUID sceneId) {
        SceneGeofence geofence = geofences.get(sceneId);
        // enabled is unboxed here. Every item written by putGeofence sets it.
        return geofence != null && geofence.enabled;
    }

    /**
     * Retrieves the scene geofence for the given sceneId.
     * @param sceneId The scene id to retrieve the geofence for.
     * @return The geofence which corresponds to the sceneId.
     */
    public final SceneGeofence getGeofence(LUID sceneId) {
        return geofences.get(sceneId);
    }

    /**
     * Retrieves the scene IDs of all enabled geofences.
     * @return The ids of all of the enabled geofences.
     */
    public final Set<LUID> getEnabledIds() {
        Set<LUID> keys = new HashSet<>();
        for (SceneGeofence geofence : geofences.values()) {
            if (geofence.enabled) {
                keys.add(new LUID(geofence.getSceneId(geofence)));
            }
        }
        return keys;
    }

    /**
     * Saves the given geofence.
     * @param context The context to save the geofence in.
     * @param geofence The geofence to save off.
     */
    public final void saveGeofence(Context context, SceneGeofence geofence) {
        putGeofence(context, new LUID(SceneGeofence.getSceneId(geofence)),
                SceneGeofence.getLatitude(geofence), SceneGeofence.getLongitude(geofence), SceneGeofence.getWithinGeofence(geofence), geofence.enabled);
    }

    /**
     * Puts the geofence and updates the GeofenceManager singleton.
     * @param context The context to save the geofence in.
     * @param sceneId The scene ID of the geofence to put.
     * @param latitude The latitude to put for the geofence.
     * @param longitude The longitude to put for the geofence.
     * @param inGeofence Whether we are in the geofence.
     * @param enabled Whether the geofence is enabled.
     */
    public final synchronized void putGeofence(Context context,
                              LUID sceneId, double latitude, double longitude, boolean inGeofence, boolean enabled) {
        // A fresh object is written rather than the caller's. After the reload below, the map
        // holds newly parsed objects, so references taken earlier no longer track the stored
        // state.
        SceneGeofence geofence = new SceneGeofence();
        geofence.sceneId = sceneId.toString();
        geofence.latitude = latitude;
        geofence.longitude = longitude;
        geofence.withinGeofence = inGeofence;
        geofence.enabled = enabled;
        String json = new Gson().toJson(geofence);

        // The stored id list is the current keys plus this scene. A new id is added, an existing
        // one is kept, and nothing is removed.
        Set<LUID> oldGeofences =  new HashSet<>(geofences.keySet());
        Set<String> geofenceStrings = new HashSet<>();
        for (LUID geofenceId : oldGeofences) {
            geofenceStrings.add(geofenceId.toString());
        }
        geofenceStrings.add(sceneId.toString());

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putStringSet(idListKey, geofenceStrings);
        editor.putString(getItemKey(sceneId.toString()), json);
        // apply() writes to disk asynchronously, but the in-memory preferences reflect the edit at
        // once, so the reload below already sees it.
        editor.apply();

        loadGeofences(context);
    }

    /**
     * Determines whether any geofence is enabled.
     * @return Whether or not there are any enabled geofences.
     */
    public final boolean hasEnabledGeofences() {
        return getEnabledIds().size() > 0;
    }

    /**
     * Gives the given location to all geofences which do not have a location
     * yet.  If the location is NaN, all geofences are disabled instead.
     * @param context The context to update the geofence database in.
     * @param latitude The latitude to fill in if the geofence does not have a location.
     * @param longitude The longitude to fill in if the geofence does not have a location.
     */
    public final void updateLocation(Context context, double latitude, double longitude) {
        // NaN in either coordinate disables every geofence and marks it as inside. Otherwise, only
        // geofences without a location take the given one.
        boolean resetAll = Double.isNaN(latitude) || Double.isNaN(longitude);

        // Set the location for any of the remaining enabled scene geofences
        // which do not have a location
        for (SceneGeofence geofence : geofences.values()) {
            // If the location is NaN, then clear the geofence
            if (resetAll) {
                geofence.enabled = false;
                geofence.withinGeofence = true;
            } else {
                // If the scene geofence does not have a location, give it one
                if (!geofence.hasLocation()) {
                    geofence.latitude = latitude;
                    geofence.longitude = longitude;
                }
            }
            // Every geofence is rewritten, whether it changed or not.
            saveGeofence(context, geofence);
        }
    }

    /**
     * Sets whether the SceneGeofenceItem for the given sceneId is within a geofence.
     * If the value changed, this returns true.  If the sceneId does not exist, this
     * returns false.
     * @param sceneId The scene id of the scene to update for the given context.
     * @param withinGeofence Whether or not we are within the given geofence.
     * @return Whether the scene geofence changed.
     */
    public final boolean setWithinGeofence(Context context, LUID sceneId, boolean withinGeofence) {
        GeofenceManager geofenceManager = GeofenceManager.getInstance(context);
        boolean changed = false;
        SceneGeofence geofence = geofenceManager.getGeofence(sceneId);
        // A scene with no geofence, or a flag that already matches, returns false without writing
        // anything.
        if (geofence != null && SceneGeofence.getWithinGeofence(geofence) != withinGeofence) {
            changed = true;
            geofence.withinGeofence = withinGeofence;
            putGeofence(context, new LUID(SceneGeofence.getSceneId(geofence)),
                    SceneGeofence.getLatitude(geofence), SceneGeofence.getLongitude(geofence), SceneGeofence.getWithinGeofence(geofence), geofence.enabled);
        }

        return changed;
    }

}
