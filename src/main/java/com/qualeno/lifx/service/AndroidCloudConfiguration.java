/*
 * Implements CloudConfigurationStore on top of the app's default SharedPreferences. The endpoint,
 * broker host and port, user agent and key store path are fixed when the object is built.
 * Credentials and the JSON strings for devices, schedules, scenes and themes are written with
 * synchronous commits under keys prefixed by the class name. Credentials are also cached in a
 * field that is filled in the constructor and replaced only after a successful commit. Static
 * helpers work without an instance: they load credentials, wipe credentials and devices, or block
 * until a devices entry appears.
 */
package com.qualeno.lifx.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.lifx.util.NetworkUtil;

/**
 * Simple class which represents the cloud configuration.
 *
 * Credentials and the user's devices, schedules, scenes and themes are stored in the {@link SharedPreferences}.
 */
public class AndroidCloudConfiguration implements CloudConfigurationStore {
    /**
     * One shared Gson instance turns TokenCredentials into the JSON string stored under
     * credentialsKey, and back again.
     */
    private static final Gson gson = new Gson();
    private static final String className = AndroidCloudConfiguration.class.getName();
    /**
     * Each key starts with the fully qualified class name, which keeps these entries apart from
     * other keys in the same default preferences file.
     */
    private static final String userDevicesKey = className + ".user_devices";
    private static final String userSchedulesKey = className + ".user_schedules";
    private static final String userScenesKey = className + ".user_scenes";
    private static final String userThemesKey = className + ".user_themes";
    private static final String credentialsKey = className + ".credentials";

    private final String endpoint;
    private final String brokerHost;
    private final int brokerPort;
    private final String userAgent;
    private final String keyStorePath;

    private final SharedPreferences preferences;
    /**
     * Cached credentials, which are null when nothing is stored or after deleteCredentials
     * succeeds; retrieveCredentials returns this field without reading preferences.
     */
    private TokenCredentials credentials;

    public AndroidCloudConfiguration(Context context, String endpoint, String brokerHost, int brokerPort) {
        this.endpoint = endpoint;
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;

        userAgent = NetworkUtil.INSTANCE.getUserAgent(context, "LIFX App");

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Absolute path of a "key_store" entry inside the app's private files directory; only the
        // path string is built here, and nothing is created on disk.
        keyStorePath = String.format("%s/%s", context.getFilesDir().getAbsolutePath(), "key_store");

        // Credentials are read once here, so the cache starts out matching whatever an earlier run
        // stored.
        credentials = readCredentials(preferences);
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public String getBrokerHost() {
        return brokerHost;
    }

    @Override
    public int getBrokerPort() {
        return brokerPort;
    }

    @Override
    public boolean storeCredentials(TokenCredentials credentials) {
        String json = gson.toJson(credentials);
        // commit() writes synchronously and reports success, so the cache is replaced only when
        // the stored copy really changed; on failure the previous credentials stay cached.
        boolean success = preferences.edit().putString(credentialsKey, json).commit();
        if (success) {
            this.credentials = credentials;
        }
        return success;
    }

    @Override
    public boolean deleteCredentials() {
        // As in storeCredentials, the cached value is cleared only if the removal was committed.
        boolean success = preferences.edit().remove(credentialsKey).commit();
        if (success) {
            this.credentials = null;
        }
        return success;
    }

    /**
     * Returns null when the key is absent; otherwise Gson parses the stored JSON. Both the
     * constructor and loadCredentials call this.
     */
    private static TokenCredentials readCredentials(SharedPreferences preferences) {
        TokenCredentials credentials = null;
        String json = preferences.getString(credentialsKey, null);
        if (json != null) {
            credentials = gson.fromJson(json, TokenCredentials.class);
        }
        return credentials;
    }

    /**
     * Reads credentials straight from preferences without building a configuration object.
     */
    public static TokenCredentials loadCredentials(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return readCredentials(preferences);
    }

    @Override
    public TokenCredentials retrieveCredentials() {
        return credentials;
    }

    @Override
    public String retrieveUserScenes() {
        return preferences.getString(userScenesKey, null);
    }

    @Override
    public String retrieveUserThemes() {
        return preferences.getString(userThemesKey, null);
    }

    /**
     * Only the device getter and setter are synchronized on the instance; the scene, theme and
     * schedule accessors take no lock.
     */
    @Override
    public synchronized String retrieveUserDevices() {
        return preferences.getString(userDevicesKey, null);
    }

    @Override
    public String retrieveUserSchedules() {
        return preferences.getString(userSchedulesKey, null);
    }

    @Override
    public boolean storeUserScenes(String scenesJSON) {
        return preferences.edit()
                .putString(userScenesKey, scenesJSON)
                .commit();
    }

    @Override
    public boolean storeUserThemes(String themesJSON) {
        return preferences.edit()
                .putString(userThemesKey, themesJSON)
                .commit();
    }

    @Override
    public synchronized boolean storeUserDevices(String userDevicesJSON) {
        return preferences.edit()
                .putString(userDevicesKey, userDevicesJSON)
                .commit();
    }

    @Override
    public boolean storeUserSchedules(String schedulesJSON) {
        return preferences.edit()
                .putString(userSchedulesKey, schedulesJSON)
                .commit();
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Removes only credentials and devices, so scenes, themes and schedules stay stored; the
     * commit result is ignored.
     */
    public static void clearStoredData(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit()
                .remove(credentialsKey)
                .remove(userDevicesKey)
                .commit();
    }

    /**
     * Sleeps on the calling thread. With a timeout of 250 the loop sleeps while the budget is 250,
     * 150 and 50, then stops at -50, so the wait can run up to one step past the timeout. An
     * interrupt ends the wait early, and the stored value is still checked afterwards.
     */
    public static boolean waitForUserDevices(Context context, long timeoutInMilliseconds) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            // Poll every 100ms until the user's devices are stored or the timeout runs out.
            while (!preferences.contains(userDevicesKey) && timeoutInMilliseconds > 0) {
                Thread.sleep(100);
                timeoutInMilliseconds -= 100;
            }
        } catch (InterruptedException ignored) {
        }

        String userDevices = preferences.getString(userDevicesKey, "");
        // A missing entry (empty default) or any value of two characters or fewer, such as "[]",
        // gives false.
        return userDevices.length() > 2;
    }

    @Override
    public String getKeyStorePath() {
        return keyStorePath;
    }
}
