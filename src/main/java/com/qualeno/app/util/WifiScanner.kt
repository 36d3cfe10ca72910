/*
 * Collects Wi-Fi scan results, splits them into LIFX bulb hotspots and other SSIDs, and announces
 * changes to either group through LocalBroadcastManager. startScan asks WifiManager to scan. When
 * the SCAN_RESULTS_AVAILABLE_ACTION broadcast arrives, onReceive calls updateScanResults, which
 * replaces the stored results. The lists live in the companion object, so every instance and every
 * caller of the static getters shares one copy of the latest results.
 */
package com.qualeno.app.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.support.v4.content.LocalBroadcastManager
import com.qualeno.lifx.onboarding.FreshDevice
import com.qualeno.lifx.util.NetworkUtil

class WifiScanner : BroadcastReceiver() {

    companion object {

        /**
         * Replaced on each permitted scan update; isConnectedToNearbyNetwork matches the current
         * SSID against it.
         */
        private var lastScanResults = mutableListOf<ScanResult>()
        private var lifxBulbResults = mutableListOf<ScanResult>()
        private var otherNetworkSsids = mutableListOf<String>()


        /**
         * Returns the stored list itself, not a copy.
         */
        fun getLastScanResults(): List<ScanResult> = lastScanResults

        fun getLifxBulbResults(): List<ScanResult> = lifxBulbResults

        /**
         * Name of the local broadcast sent when the bulb hotspot list changes; listeners obtain it
         * through the getter below.
         */
        private var lifxBulbsChangedAction = "lifx_bulbs_changed"
        fun getLifxBulbsChangedAction() = lifxBulbsChangedAction

        private var otherNetworksChangedAction = "other_networks_changed"

        /**
         * Returns true if the device is currently connected to a 2.4 GHz network
         * found in the last scan results.
         *
         * @param context
         */
        fun isConnectedToNearbyNetwork(context: Context) =
                (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                        .let { wifiManager ->
                            getLastScanResults().any { sr ->
                                wifiManager.connectionInfo.ssid == "\"" + sr.SSID + "\"" &&
                                        NetworkUtil.isIn2GhzBand(sr.frequency)
                            }
                        }
    }

    fun startScan(context: Context?) {
        context?.let {
            (it.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager).let {
                // startScan returns a Boolean, so the elvis branch prints only when WifiManager is
                // unavailable, not when the scan request is refused.
                it?.startScan() ?: println("OnboardingProcessor : WifiManager not avialable")
            }
        }
    }

    @SuppressLint("UseValueOf")
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> updateScanResults(context)
        }
    }

    private fun updateScanResults(context: Context) {
        when {
            // Below Android 6.0 no runtime permission is checked. From 6.0 on, coarse location
            // must be granted, otherwise the stored results stay as they were and nothing is
            // broadcast.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M || // < 6.0 no permissionCheck
                    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED -> {
                (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                        .let { wm ->
                            lastScanResults =  wm.scanResults

                            val lifxNetworks = mutableListOf<ScanResult>()
                            // This is a set, so several access points sharing one SSID count once,
                            // while the LIFX list keeps every matching result.
                            val otherNetworkSsidsCopy = HashSet<String>()
                            lastScanResults.forEach { scanResult ->
                                when {
                                    FreshDevice.isLifxNetwork(scanResult) -> lifxNetworks.add(scanResult)
                                    else -> otherNetworkSsidsCopy.add(scanResult.SSID)
                                }
                            }

                            // A broadcast goes out only when the size differs or an old entry is
                            // missing, so a change of order alone sends nothing: old [A, B] and
                            // new [B, A] have equal size and containsAll is true.
                            LocalBroadcastManager.getInstance(context).apply {
                                // Check to make sure we have new hotspot list
                                if (lifxNetworks.size != lifxBulbResults.size || !lifxNetworks.containsAll(lifxBulbResults)) {
                                    lifxBulbResults = lifxNetworks
                                    sendBroadcast(Intent(lifxBulbsChangedAction))
                                }

                                // Check to make sure we have a new network list
                                if (otherNetworkSsidsCopy.size != otherNetworkSsids.size || !otherNetworkSsidsCopy.containsAll(otherNetworkSsids)) {
                                    otherNetworkSsids = otherNetworkSsidsCopy.toMutableList()
                                    sendBroadcast(Intent(otherNetworksChangedAction))
                                }
                            }
                        }
            }
        }
    }
}
