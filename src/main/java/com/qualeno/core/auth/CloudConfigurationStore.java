package com.qualeno.core.auth;

/**
 * Settings and caches read by the cloud code. CloudCertificateTrustManager uses getKeyStorePath as
 * the file it loads, or creates when missing. Each cache pairs a store method with a retrieve
 * method holding JSON text, and each store reports success as a boolean. Implementations may keep
 * only some caches and return false for the rest.
 */
public interface CloudConfigurationStore
{
    /**
     * Path/filename to the keystore to be used for accessing the cloud API
     * @return path of the keystore file
     */
    String getKeyStorePath();

    /**
     * Get address of the cloud broker
     * @return address of the broker
     */
    String getBrokerHost();

    /**
     * Get cloud endpoint used in operations to connect to the REST APIs
     * @return endpoint used for operations
     */
    String getEndpoint();

    /**
     * Get the port to use when connecting to the broker
     * @return port on which the broker connection is made
     */
    int getBrokerPort();

    /**
     * User agent to use with network connections
     * @return String to use in user agent
     */
    String getUserAgent();

    /**
     * Store credentials
     * @param credentials - credential bundle to store.
     * @return true on success
     */
    boolean storeCredentials(TokenCredentials credentials);

    /**
     * Delete the stored credentials.
     * @return true on success
     */
    boolean deleteCredentials();

    /**
     * Retrieve credentials (if possible)
     * @return the stored credentials
     */
    TokenCredentials retrieveCredentials();

    /**
     * Retrieve the user specific scenes cache.
     * @return a string representing the last known cached scenes
     */
    String retrieveUserScenes();

    /**
     * Retrieve the user specific devices cache.
     * @return a string representing the json list of the last known cached devices
     */
    String retrieveUserDevices();

    /**
     * Retrieve the user specific schedule cache.
     * @return a string representing the last known cached schedules
     */
    String retrieveUserSchedules();

    /**
     * Retrieve the user specific themes cache
     * @return a string representing the last known cached themes
     */
    String retrieveUserThemes();


    /**
     * Store the user specific scenes
     * @param json scene data - json encoding of the scene data of the user
     * @return true on success.
     */
    boolean storeUserScenes(String json);

    /**
     * Store the user specific devices
     * @param devices string representing a json array of the last known devices
     * @return true on success
     */
    boolean storeUserDevices(String devices);

    /**
     * Store the user specific schedules
     * @param json string representing the last known schedules stored as json
     * @return true on success
     */
    boolean storeUserSchedules(String json);

    /**
     * Store the user specific themes.
     * @param json - string representing the users last known themes stored as json
     * @return true on success
     */
    boolean storeUserThemes(String json);

}
