package com.qualeno.lifx.onboarding;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.List;

import timber.log.Timber;

/**
 * Singleton over WifiManager; the private constructor leaves instance as the only object.
 */
public class WifiConnection implements IWifiConnection {

    public static WifiConnection instance = new WifiConnection();

    private WifiConnection() {
    }

    @Override
    public boolean removeNetwork(Context context, String ssid) {

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WifiConfiguration.SSID holds text names in double quotes, so MyNet is compared as
        // "MyNet", quotes included.
        String quotedSsid = "\"" + ssid + "\"";

        // getConfiguredNetworks can return null, in which case nothing is removed.
        List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();

        if (configuredNetworks != null) {
            for (WifiConfiguration configuration : configuredNetworks) {

                if (quotedSsid.equals(configuration.SSID)) {
                    // Only the first match is removed. true means a match was found, whatever
                    // removeNetwork reported.
                    wm.removeNetwork(configuration.networkId);
                    wm.saveConfiguration();
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Try to connect to a wireless network, reusing an existing configuration when possible
     *
     * @param context          The android context
     * @param bssid            The target BSSID of the wireless network (null if unknown)
     * @param ssid             The SSID of the wireless network
     * @param preSharedKey     The key for this network
     * @param type             The security protocol
     * @param listener         An event listener for the connection event
     */

    public boolean connect(Context context, String bssid, String ssid, String preSharedKey, int type, OnWifiConnectedListener listener) {
        // Passes forceNewInstance as false, so an existing connection or saved configuration is
        // reused.
        return connect(context, bssid, ssid, preSharedKey, type, false, listener);
    }

    /**
     * Try to connect to a wireless network with a specific configuration
     *
     * @param context          The android context
     * @param bssid            The target BSSID of the wireless network (null if unknown)
     * @param ssid             The SSID of the wireless network
     * @param preSharedKey     The key for this network
     * @param type             The security protocol
     * @param listener         An event listener for the connection event
     * @param forceNewInstance Ignore the current connection and any existing configuration
     * @return If we were successful or not
     */

    @Override
    public boolean connect(Context context, String bssid, String ssid, String preSharedKey, int type, boolean forceNewInstance, OnWifiConnectedListener listener) {

        // The default listener answers isAlreadyConnected with true and ignores failures.
        if (listener == null) {
            listener = defaultListener;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String quotedSsid = "\"" + ssid + "\"";
        if (preSharedKey != null) {
            // The key is quoted as WifiConfiguration expects for a passphrase. A key of abc
            // becomes "abc" with quotes, and the log masks all five characters as *****.
            preSharedKey = "\"" + preSharedKey + "\"";
        }
        Timber.d("Connecting to %s with %s", quotedSsid, preSharedKey == null ? null : preSharedKey.replaceAll(".", "*"));

        int networkId;
        boolean result;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // Currently connected to the network
        if (wifiInfo != null
                && quotedSsid.equals(wifiInfo.getSSID())
                && !forceNewInstance
                && listener.isAlreadyConnected(wifiInfo, wifiInfo.getSSID())) {
            return true;
        }

        // Returns false without calling onConnectFailed when Wi-Fi cannot be turned on.
        if (!wifiManager.setWifiEnabled(true)) {
            return false;
        }

        // Unbind the process from any specific network
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }

        final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        networkId = -1;

        // A forced connect skips saved configurations and always adds a new one.
        if (configurations != null && !forceNewInstance) {
            for (WifiConfiguration configuration : configurations) {

                if (quotedSsid.equals(configuration.SSID) && (bssid == null || bssid.equals(configuration.BSSID) || configuration.BSSID == null)) {

                    if (preSharedKey == null) { // no password? security must be none
                        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    } else {
                        configuration.preSharedKey = preSharedKey;
                        // type is added alongside any key-management bits already set in the saved
                        // configuration.
                        configuration.allowedKeyManagement.set(type);
                    }

                    // Use the highest priority
                    assignHighestPriority(wifiManager, configuration);

                    // Only the first matching configuration is tried
                    if (wifiManager.enableNetwork(configuration.networkId, true)) {
                        networkId = configuration.networkId;
                    }

                    // The loop stops here even when enabling failed. networkId then stays -1, and
                    // a new configuration is added below.
                    break;
                }
            }
        }

        if (networkId == -1) {

            Timber.d("Creating new configuration");

            // Create a new config if we need
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = quotedSsid;

            if (preSharedKey == null) { // no password? security must be none
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = preSharedKey;
                config.allowedKeyManagement.set(type);
            }

            // Use the highest priority
            assignHighestPriority(wifiManager, config);

            // Add the configuration to the wireless manager and set it active
            networkId = wifiManager.addNetwork(config);
            wifiManager.enableNetwork(networkId, true);
        }

        // networkId is -1 here only when addNetwork failed.
        if (networkId != -1) {
            // Disconnecting, enabling with disableOthers set to true, and then reconnecting moves
            // the device off its current network onto this one. The configuration is saved in
            // between.
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);

            wifiManager.saveConfiguration();
            wifiManager.reconnect();

            // true means the switch was requested, not that it finished. This method never calls
            // onConnected.
            result = true;
        } else {
            listener.onConnectFailed();
            result = false;
        }

        return result;
    }

    /**
     * Turns Android's switching away from a poor network on or off (the poor network test);
     * true when the setting changed.
     */
    public static boolean setNetworkSwitching(Context context, boolean enabled) {
        if (instance.isPoorNetworkTestEnabled(context) == enabled) return false;
        try {
            return Settings.Global.putInt(context.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", enabled ? 1 : 0);
        } catch (SecurityException e) {
            return false;
        }
    }

    // Set the priority to the highest
    private void assignHighestPriority(WifiManager wifiManager, WifiConfiguration config) {
        // Raises config.priority above every saved network. Example: saved priorities 3, 7 and 5,
        // with config starting at 0, give 4, then 8, then stay 8. A saved config is also in this
        // list, so if it was already highest it ends one above its old value.
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration c : configuredNetworks) {
                if (config.priority <= c.priority) {
                    config.priority = c.priority + 1;
                }
            }
        }
    }

    /**
     * Tells whether WiFi Watchdog's poor network test is enabled, from the system setting or,
     * on API 17 to 20 when the setting is missing, from the watchdog's default.
     *
     * @return true if WiFi Watchdog is using poor network detection, false otherwise
     */
    public boolean isPoorNetworkTestEnabled(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        // -1 means the setting is absent.
        int test = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            test = Settings.Global.getInt(contentResolver, "wifi_watchdog_poor_network_test_enabled", -1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            test = Settings.Secure.getInt(contentResolver, "wifi_watchdog_poor_network_test_enabled", -1);
        } else {
            // Below API 15 the test is treated as disabled.
            return false;
        }

        if (test != -1) {
            return test == 1;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Fall back to the private WifiWatchdogStateMachine default constant
            try {
                final Class<?> wifiWatchdogStateMachineClass = Class.forName(
                        "android.net.wifi.WifiWatchdogStateMachine");
                // getField finds public fields only. Any lookup or access failure falls through to
                // return false.
                final Field defaultPoorNetworkTestField =
                        wifiWatchdogStateMachineClass.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
                if (!defaultPoorNetworkTestField.isAccessible()) {
                    defaultPoorNetworkTestField.setAccessible(true);
                }
                // The field is static, so no instance is passed.
                return defaultPoorNetworkTestField.getBoolean(null);
            } catch (IllegalAccessException ignored) {
            } catch (NoSuchFieldException ignored) {
            } catch (ClassNotFoundException ignored) {
            } catch (IllegalArgumentException ignored) {
            }
        }
        return false;
    }

    /**
     * isAlreadyConnected lets the caller decide whether a matching current SSID counts as already
     * connected.
     */
    public interface OnWifiConnectedListener {
        void onConnectFailed();

        boolean isAlreadyConnected(WifiInfo wifiInfo, String quotedSsid);

        void onConnected();

    }

    private static final OnWifiConnectedListener defaultListener = new OnWifiConnectedListener() {

        @Override
        public void onConnectFailed() {

        }

        @Override
        public boolean isAlreadyConnected(WifiInfo wifiInfo, String quotedSsid) {
            return true;
        }

        @Override
        public void onConnected() {

        }

    };

}
