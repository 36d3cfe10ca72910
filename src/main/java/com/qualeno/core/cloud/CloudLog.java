package com.qualeno.core.cloud;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@link CloudLog} class sends log events to the cloud.
 */
public class CloudLog {
    private final CloudRequestManager requestManager;


    /**
     * Create a new {@link CloudLog}
     *
     * @param requestManager The request manager specifying all configurations needed for network
     *                       calls.
     */
    public CloudLog(CloudRequestManager requestManager) {
        this.requestManager = requestManager;
    }


    /**
     * Sends a generic log request to the cloud.
     *
     * @param type       The generic string specifying the type of log event
     * @param message    A generic description of the log event
     * @param source     A generic string specifying the system generating the log entry.
     * @param attributes a map of attributes to include with the log data
     * @param timestamp  The timestamp of the event
     */
    public void logGenericEvent(String type, String message, String source,
                                HashMap<String, ArrayList<String>> attributes, long timestamp) {

        // The body is serialized on the calling thread, so the JSON holds the attributes as they
        // were at call time. Later changes to the map do not reach the background request.
        LogData logData = LogData.createGenericEvent(type, message, source, attributes, timestamp);
        final String entity = new Gson().toJson(logData);
        // Without stored credentials the event is dropped silently: no thread is started and
        // nothing is sent.
        if (requestManager.getCloudConfiguration().retrieveCredentials() == null) { return; }
        // The token is read on the caller's thread and captured as a final value for the Runnable.
        final String authKey =
                requestManager.getCloudConfiguration().retrieveCredentials().getToken();

        // Each call gets its own thread because makeRequest blocks on network I/O. Separate calls
        // are not ordered relative to each other.
        new Thread(new Runnable() {
            public void run() {
                requestManager.makeRequest("POST", "log/v1", entity, authKey,
                        new CloudRequestManager.ResponseHandler() {
                            @Override
                            public void onComplete(Object data, CloudError error) {
                                // The result is ignored here. A failure shows only in the error
                                // log written by makeRequest.
                                super.onComplete(data, error);
                            }
                        });
            }
        }).start();

    }


    /**
     * Sends a tile configuration log request to the cloud.
     *
     * @param tileConfigurationLog Configuration of the tile in question
     */
    public void logTileConfigurationData(TileConfigurationLog tileConfigurationLog) {

        // The body is whatever Gson produces for TileConfigurationLog itself, not a LogData
        // envelope.
        final String entity = new Gson().toJson(tileConfigurationLog);
        if (requestManager.getCloudConfiguration().retrieveCredentials() == null) { return; }
        final String authKey =
                requestManager.getCloudConfiguration().retrieveCredentials().getToken();

        new Thread(new Runnable() {
            public void run() {
                requestManager.makeRequest("POST", "log/v1", entity, authKey,
                        new CloudRequestManager.ResponseHandler() {
                            @Override
                            public void onComplete(Object data, CloudError error) {
                                super.onComplete(data, error);
                            }
                        });
            }
        }).start();
    }


    /**
     * Sends the serials of bulbs seen on the network
     *
     * @param deviceSerials the bulb serials seen on the network
     * @param timestamp     the timestamp of the event
     * @param source        the source from which the request is being made
     * @param listener      the listener for notifying on request status
     */
    public void logDeviceSerials(ArrayList<String> deviceSerials, long timestamp, String source,
                                 final CloudLog.CloudLogRequestListener listener) {

        // This produces type "lights_seen", with the serials as one list under the
        // "device_serials" attribute.
        LogData logData = LogData.createDeviceSerialLogData(deviceSerials, source, timestamp);
        final String entity = new Gson().toJson(logData);

        // Returning here means the listener gets neither callback, so callers must not wait on one
        // when credentials are missing.
        if (requestManager.getCloudConfiguration().retrieveCredentials() == null) { return; }
        final String authKey =
                requestManager.getCloudConfiguration().retrieveCredentials().getToken();

        new Thread(new Runnable() {
            public void run() {
                requestManager.makeRequest("POST", "log/v1", entity, authKey,
                        new CloudRequestManager.ResponseHandler() {
                            @Override
                            public void onComplete(Object data, CloudError error) {
                                super.onComplete(data, error);
                                // A null error means the status was below 400 and nothing threw.
                                // Both callbacks run on the background thread, not the caller's.
                                if (error == null) {
                                    listener.onCloudLogRequestCompleted();
                                } else {
                                    listener.onCloudLogRequestFailed();
                                }
                            }
                        });
            }
        }).start();

    }


    /**
     * The {@link LogData} is used to abstract the structure of log data for subsequent conversion
     * to a JSON entity.
     */
    private static class LogData {

        /**
         * These names fix the JSON keys that "log/v1" receives. Note that message is sent as
         * "body".
         */
        @SerializedName("type")
        private String type;

        @SerializedName("source")
        private String source;

        @SerializedName("body")
        private String message;

        @SerializedName("attributes")
        private Map<String, ArrayList<String>> attributes;

        /**
         * This is boxed, and Gson omits null fields by default, but every factory below sets it.
         */
        @SerializedName("timestamp")
        private Long timestamp;


        /**
         * The attributes map is stored by reference, not copied, and is serialized as given.
         */
        public static LogData createGenericEvent(String type, String message, String source,
                                                 HashMap<String, ArrayList<String>> attributes,
                                                 long timestamp) {
            LogData data = new LogData();

            data.type = type;
            data.source = source;
            data.message = message;
            data.attributes = attributes;
            data.timestamp = timestamp;

            return data;
        }


        /**
         * Example output: {"type":"lights_seen","source":S,"body":"Lights
         * Seen","attributes":{"device_serials":["a","b"]},"timestamp":T}.
         */
        public static LogData createDeviceSerialLogData(ArrayList<String> deviceSerials,
                                                        String source, long timestamp) {
            LogData data = new LogData();

            data.type = "lights_seen";
            data.source = source;
            data.message = "Lights Seen";
            data.attributes = new HashMap<>();
            data.attributes.put("device_serials", deviceSerials);
            data.timestamp = timestamp;

            return data;
        }


        /**
         * The single serial and build string are each wrapped in a one-element list, because every
         * attribute value must be a list of strings.
         */
        public static LogData createDeviceCloudStateHealingAttempt(String deviceSerial, String source,
                                                           String buildVersions, long timestamp) {

            ArrayList<String> deviceSerials = new ArrayList<>();
            deviceSerials.add(deviceSerial);

            ArrayList<String> builds = new ArrayList<>();
            builds.add(buildVersions);

            LogData data = new LogData();

            data.type = "cloud_state_healing";
            data.source = source;
            data.message = "Cloud State Healing";
            data.attributes = new HashMap<>();
            data.attributes.put("device_serials", deviceSerials);
            data.attributes.put("build_version", builds);
            data.timestamp = timestamp;

            return data;
        }


        /**
         * This has the same shape as the healing factory; only type and body differ.
         */
        public static LogData createMixedFirmwareVersion(String deviceSerial, String source,
                                                                      String buildVersions, long timestamp) {

            ArrayList<String> deviceSerials = new ArrayList<>();
            deviceSerials.add(deviceSerial);

            ArrayList<String> builds = new ArrayList<>();
            builds.add(buildVersions);

            LogData data = new LogData();

            data.type = "mixed_firmware_version";
            data.source = source;
            data.message = "Mixed Firmware Version";
            data.attributes = new HashMap<>();
            data.attributes.put("device_serials", deviceSerials);
            data.attributes.put("build_version", builds);
            data.timestamp = timestamp;

            return data;
        }
    }

    /**
     * Logs that a device was found running a mixed firmware version
     *
     * @param deviceSerial the serial of the bulb in question
     * @param buildVersion the build version of the bulb
     * @param timestamp    the timestamp of the event
     * @param listener     the listener for notifying on request status
     */
    public void logMixedFirmwareStateDetected(String deviceSerial, String buildVersion,
                                              long timestamp,
                                              final CloudLog.CloudLogRequestListener listener) {

        // The source is a fixed literal here, not a caller-supplied value.
        LogData logData = LogData.createMixedFirmwareVersion(deviceSerial, "mixed_firmare", buildVersion,
                                                             timestamp);
        final String entity = new Gson().toJson(logData);

        if (requestManager.getCloudConfiguration().retrieveCredentials() == null) { return; }
        final String authKey =
                requestManager.getCloudConfiguration().retrieveCredentials().getToken();

        new Thread(new Runnable() {
            public void run() {
                requestManager.makeRequest("POST", "log/v1", entity, authKey,
                        new CloudRequestManager.ResponseHandler() {
                            @Override
                            public void onComplete(Object data, CloudError error) {
                                super.onComplete(data, error);
                                if (error == null) {
                                    listener.onCloudLogRequestCompleted();
                                } else {
                                    listener.onCloudLogRequestFailed();
                                }
                            }
                        });
            }
        }).start();

    }

    /**
     * Logs a cloud state healing attempt for one device. Unlike the factory, this takes timestamp
     * before source, and buildVersion comes last.
     */
    public void logCloudStateHealing(String deviceSerial, long timestamp, String source,
                                     String buildVersion, final CloudLog.CloudLogRequestListener listener) {

        LogData logData = LogData.createDeviceCloudStateHealingAttempt(deviceSerial, source, buildVersion,
                                                                       timestamp);
        final String entity = new Gson().toJson(logData);

        if (requestManager.getCloudConfiguration().retrieveCredentials() == null) { return; }
        final String authKey =
                requestManager.getCloudConfiguration().retrieveCredentials().getToken();

        new Thread(new Runnable() {
            public void run() {
                requestManager.makeRequest("POST", "log/v1", entity, authKey,
                        new CloudRequestManager.ResponseHandler() {
                            @Override
                            public void onComplete(Object data, CloudError error) {
                                super.onComplete(data, error);
                                if (error == null) {
                                    listener.onCloudLogRequestCompleted();
                                } else {
                                    listener.onCloudLogRequestFailed();
                                }
                            }
                        });
            }
        }).start();

    }


    /**
     * The listener will be notified of the log request completion or failure through their
     * respective methods.
     */
    public interface CloudLogRequestListener {

        /**
         * Specifies any post-log request complete actions.
         */
        void onCloudLogRequestCompleted();

        /**
         * Specifies any failure case handlers.
         */
        void onCloudLogRequestFailed();
    }

}
