/*
 * Plays the phone's Wi-Fi on Robolectric's shadow WifiManager. network() adds a scan result and
 * remembers its key. join() and lose() change the current network, and follow() joins the network
 * the app last enabled, so the app sees connection changes as it would on a device. Every change
 * goes through state(), which sets the connection info and the active network and sends the
 * connectivity broadcast together. inRange and keys are keyed by SSID, and current is null while
 * the phone is disconnected.
 */
package com.qualeno.app.onboarding;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's Wi-Fi, the host's part in the tests: the networks in range (a scan shows them), the
 * one the phone is on, and joining the network that the app last enabled when its key is right,
 * with the connectivity broadcast that Android sends.
 */
final class PhoneWifi {
    private final Context app;
    private final ShadowWifiManager wifi;
    /**
     * A linked map keeps networks in the order they were added, so the scan results list them in
     * that order.
     */
    private final Map<String, ScanResult> inRange = new LinkedHashMap<>();
    private final Map<String, String> keys = new LinkedHashMap<>();
    private String current;

    PhoneWifi(Context app) {
        this.app = app;
        wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
    }

    /** A 2.4 GHz network in range; key "" for an open one. */
    PhoneWifi network(String ssid, String bssid, String capabilities, String key) {
        // Every network gets a -50 dBm signal on 2437 MHz. Adding the same SSID again replaces its
        // entry and key.
        inRange.put(ssid, ShadowScanResult.newInstance(ssid, bssid, capabilities, -50, 2437));
        keys.put(ssid, key);
        wifi.setScanResults(new ArrayList<>(inRange.values()));
        return this;
    }

    /** The network goes out of range; the phone leaves it if it was on it. */
    void lose(String ssid) {
        inRange.remove(ssid);
        wifi.setScanResults(new ArrayList<>(inRange.values()));
        // The phone only disconnects when the lost network is the current one.
        if (ssid.equals(current)) state(null);
    }

    void join(String ssid) {
        state(ssid);
    }

    /** Joins the network that the app enabled last, if it is in range and its key is right. */
    void follow() {
        // The id of the last network the app enabled, or null when the app has enabled none.
        Pair<Integer, Boolean> last = wifi.getLastEnabledNetwork();
        WifiConfiguration config = last == null ? null : wifi.getWifiConfiguration(last.first);
        if (config == null) return;
        // Saved configurations hold the SSID in quotes, so the quotes are stripped to match the
        // map keys, e.g. "\"Home Wi-Fi\"" becomes Home Wi-Fi.
        String ssid = config.SSID.replace("\"", "");
        String key = keys.get(ssid);
        // Nothing happens when the phone is already on the network or the network is out of range.
        // lose() removes a network only from inRange, so key is never null past this check.
        if (ssid.equals(current) || !inRange.containsKey(ssid)) return;
        // An open network needs no preSharedKey. A secured one needs the key in quotes, e.g.
        // correct horse must arrive as "\"correct horse\"". With a wrong key the phone stays where
        // it is and sends no broadcast.
        if (key.isEmpty() ? config.preSharedKey == null : ("\"" + key + "\"").equals(config.preSharedKey)) state(ssid);
    }

    private void state(String ssid) {
        current = ssid;
        WifiInfo info = ShadowWifiInfo.newInstance();
        NetworkInfo network = ShadowNetworkInfo.newInstance(ssid == null ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(inRange.get(ssid).BSSID);
            shadowOf(info).setFrequency(2437);
            // The network id comes from the SSID's hash masked to 16 bits, so it is the same for
            // the same SSID.
            shadowOf(info).setNetworkId(ssid.hashCode() & 0xffff);
            // The extra info carries the SSID in quotes, the same form follow() strips.
            shadowOf(network).setExtraInfo("\"" + ssid + "\"");
        }
        shadowOf(info).setSupplicantState(ssid == null ? SupplicantState.DISCONNECTED : SupplicantState.COMPLETED);
        wifi.setConnectionInfo(info);
        // The active network is null while disconnected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ssid == null ? null : network);
        // The broadcast is sent on disconnect as well, carrying the DISCONNECTED network info.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
    }
}
