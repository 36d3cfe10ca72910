/*
 * Removes a saved Wi-Fi network by SSID, or connects with a BSSID, SSID, key, auth algorithm and a
 * flag, reporting through a listener.
 */
package com.qualeno.lifx.onboarding;

import android.content.Context;

public interface IWifiConnection {
    boolean removeNetwork(Context context, String ssid);

    boolean connect(
            Context context,
            String bssid,
            String ssid,
            String preSharedKey,
            int authAlgorithm,
            boolean isHiddenNetwork,
            WifiConnection.OnWifiConnectedListener listener);
}
