package com.qualeno.lifx.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.preference.PreferenceManager
import com.qualeno.core.structle.Wifi
import com.qualeno.lifx.onboarding.FreshDevice
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object NetworkUtil {

    /**
     * Checks whether the active network is connected
     */
    fun isNetworkConnected(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, which counts as not
        // connected.
        return info != null && info.isConnected
    }

    /**
     * getUserAgent
     *
     *
     * Returns a user agent string to be used when making http requests to our servers
     */
    fun getUserAgent(context: Context, source: String): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val versionCode = prefs.getInt("lifx.version_code", 0)
        val versionName = prefs.getString("lifx.version", "")
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale. Missing prefs give
        // "LIFX for Android  (0), …".
        return String.format(
            Locale.ENGLISH, "LIFX for Android %s (%d), %s, %s %s (%s/%d)", versionName, versionCode, source,
            Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT
        )
    }

    /**
     * Determine if the passed in frequency is within the 2.4 GHz Band.
     * This range is strictly 2.4 GHz and does not take into account of your local
     * region's wi-fi settings or other more complex factors.
     *
     * @param frequency The frequency in MHz
     * @return True if the frequency is between 2412 and 2484, inclusive
     */
    fun isIn2GhzBand(frequency: Int): Boolean {
        // 2412 and 2484 MHz are the centres of channels 1 and 14, so 2437 (channel 6) is true and
        // 5180 is false.
        return frequency in 2412..2484
    }

    /**
     * Checks to see if the current Wifi network is the one passed in as
     * targetSsid
     * @param targetSsid The wifi ssid to match against the current connection
     * @return true if the current wifi connection matches the passed in ssid
     */
    fun isConnectedToSsid(context: Context, targetSsid: String): Boolean {
        val wm =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wm.connectionInfo
        val currentSsid = wifiInfo.ssid
        // Wi-Fi must be connected first. The SSID comparison is case-sensitive after quotes are
        // removed, so "\"MyNet\"" matches "MyNet" but not "mynet".
        return isWifiConnected(context) && currentSsid != null && currentSsid.replace("\"", "") == targetSsid
    }

    /**
     * Return whether Wi-Fi is enabled and connected to a network.
     * @return {@code true} if Wi-Fi is enabled and has a network id
     */
    private fun isWifiConnected(context: Context): Boolean {
        val wm =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return if (wm.isWifiEnabled) {
            @Suppress("DEPRECATION")
            val wifiInfo = wm.connectionInfo
            @Suppress("DEPRECATION")
            wifiInfo.networkId != -1
        } else false
    }

    /**
     * Indicates if the network location provider is enabled on this device.
     * (Note: This is NOT the same as the device's GPS configuration).
     * @param context The android Context
     * @return True if location services are enabled, false if they are not
     * or the provider cannot be queried
     */
    fun isNetworkLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        return try {
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Retrieve the current security mode for the connected network
     * (for example, OPEN, WEP_PSK, WPA2_MIXED_PSK).
     * The ScanResults list must contain the current SSID for this to
     * work.
     * @return The Security type of the current network.  Returns
     * null if it cannot determine the security type.
     */
    fun getCurrentSecurity(context: Context): Wifi.Security? {
        var currentSecurity: Wifi.Security? = null
        val wm =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val networks = wm.scanResults
        val activeNetwork = wm.connectionInfo
        // Removes every quote, not just the surrounding pair, so the name can be compared with
        // ScanResult.SSID, which carries no quotes.
        val ssid = activeNetwork.ssid.replace("\"", "")
        if (networks != null) {
            for (network in networks) {
                // The first scan result with a matching SSID wins, so when several access points
                // share a name, the one listed first decides the security.
                if (ssid == network.SSID) {
                    currentSecurity = getSecurityFromCapabilities(network.capabilities)
                    break
                }
            }
        }

        return currentSecurity
    }

    /**
     * getCurrentSsidAndBssid
     *
     *
     * Get the currently connected wifi's ssid and bssid
     */
    fun getCurrentSsidAndBssid(context: Context): Pair<String, String>? {
        var ssid: String? = null
        var bssid: String? = null

        val cm =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        if (info != null && (info.isConnected)) {
            val wm =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val wifiInfo = wm.connectionInfo
            if (wifiInfo != null && wifiInfo.ssid != null) {
                ssid = wifiInfo.ssid
                bssid = wifiInfo.bssid
            }
        }
        // A pair is returned only when both values were read. Otherwise the result is null.
        if (ssid != null && bssid != null) {
            // Remove the beginning and end quotes
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                // Strips exactly one character from each end, and only when both ends are quotes,
                // so "\"Home\"" becomes "Home" and any quotes inside the name are kept.
                ssid = ssid.replace(Regex("^.|.$"), "")
            }
            return Pair(ssid, bssid)
        }
        return null
    }

    /**
     * Maps a scan result's capabilities string to a security type.
     * @param capabilities String
     * @return Security
     */
    fun getSecurityFromCapabilities(capabilities: String): Wifi.Security =
        if (capabilities.contains("WEP")) {
            Wifi.Security.WEP_PSK
        } else if (capabilities.contains("PSK")) {
            Wifi.Security.WPA2_MIXED_PSK
        } else {
            Wifi.Security.OPEN
        }

    /**
     * Returns true if the currently connected network is an LIFX Ap
     */
    fun isConnectedToFreshDevice(context: Context): Boolean {
        val wm =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val currentNetwork = wm.connectionInfo
        return FreshDevice.isLifxNetwork(currentNetwork)
    }

    /**
     * Get IP address from my phone, 192.168.0.255, or if there is no IP,
     * just an empty string, not a null string
     */
    fun getIpAddress(useIPv4: Boolean): String {
        try {
            val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs: List<InetAddress> = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        // Returns the first non-loopback address of the requested family, in
                        // interface enumeration order. Uppercasing only affects IPv6 hex digits.
                        var sAddr = addr.hostAddress.uppercase(Locale.getDefault())
                        val isIPv4 = addr is Inet4Address
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr
                        } else {
                            if (!isIPv4) {
                                // The zone suffix is cut after uppercasing, so "FE80::1%WLAN0"
                                // becomes "FE80::1".
                                val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                                return if (delim < 0) sAddr else sAddr.substring(0, delim)
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Empty when no address of that family exists or enumeration threw.
        return ""
    }

    /**
     * Open a URL in an appropriate app, accepts custom intent flags
     * to add to the resulting intent.
     * @param context The Android Context
     * @param url The url to open
     * @param flags An Int array of intent flags to add to the resulting intent
     */
    fun openUrl(context: Context?, url: String, vararg flags: Int) {
        if (context == null) {
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        startActivityWithFlags(context, intent, flags)
    }

    /**
     * Start an Activity with a custom set of intent flags
     */
    fun startActivityWithFlags(context: Context, intent: Intent, intentFlags: IntArray?) {
        try {
            // Each flag is OR'ed onto the flags the intent already has, so existing flags are
            // kept. A null array adds none.
            intentFlags?.forEach { flag ->
                intent.flags = intent.flags or flag
            }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No activity can handle the intent; ignore
        }
    }
}
