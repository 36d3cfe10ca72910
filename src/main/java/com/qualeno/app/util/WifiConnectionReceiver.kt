/*
 * Watches Wi-Fi supplicant and connectivity broadcasts and turns them into calls on a
 * WifiConnection.OnWifiConnectedListener. register stores the application context and subscribes
 * to two actions. onReceive pulls a network state out of each intent, reports a connected state
 * through isAlreadyConnected and reports a disconnected state through onConnected. unregister goes
 * through the stored context, so it does nothing unless register ran first.
 */
package com.qualeno.app.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Parcelable
import com.qualeno.core.util.Log
import com.qualeno.lifx.onboarding.WifiConnection

class WifiConnectionReceiver(private val listener: WifiConnection.OnWifiConnectedListener): BroadcastReceiver() {
    /**
     * Kept from register so that unregister detaches from the same application context; it is
     * never cleared.
     */
    private var appContext: Context? = null

    fun register(context: Context) {
        appContext = context.applicationContext
        val filter = IntentFilter()
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        appContext!!.registerReceiver(this, filter)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d("OTA : onReceive : $action")
        when {
            // A callback fires only when the intent carries both a supplicant state that maps to a
            // detailed state and a WifiInfo.
            action == WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION -> {
                intent.getParcelableExtra<SupplicantState?>(WifiManager.EXTRA_SUPPLICANT_CONNECTED)?.let {
                    val detailedState = WifiInfo.getDetailedStateOf(it)
                    intent.getParcelableExtra<WifiInfo?>(WifiManager.EXTRA_WIFI_INFO)?.let { wifiInfo ->
                        Log.d("OTA : SupplicantConnectionChangeAction : ${wifiInfo.ssid} : ${wifiInfo.supplicantState}")
                        if (detailedState != null) {
                            handleConnectionState(wifiInfo, detailedState)
                        }
                    }
                }
            }
            action == WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                val networkInfo = intent.getParcelableExtra<Parcelable>(WifiManager.EXTRA_NETWORK_INFO) as NetworkInfo
                val detailedState = networkInfo.detailedState
                intent.getParcelableExtra<WifiInfo?>(WifiManager.EXTRA_WIFI_INFO)?.let {
                    Log.d("OTA : NetworkStateChangedAction : ${it.ssid} : ${it.supplicantState}")
                    handleConnectionState(it, detailedState)
                }
            }
            // Ignores non-Wi-Fi networks. This path has no WifiInfo, so isAlreadyConnected gets
            // null, and extraInfo fills the slot that handleConnectionState fills with the SSID.
            action == ConnectivityManager.CONNECTIVITY_ACTION -> {
                intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO).let { info ->
                    if(info.type == ConnectivityManager.TYPE_WIFI) {
                        Log.d("OTA : ConnectivityAction : ${info.detailedState} : ${info.extraInfo}")
                        when {
                            // States are compared by enum name, so CONNECTING and other
                            // intermediate states fall through without a callback.
                            info.detailedState.name == "CONNECTED" -> listener.isAlreadyConnected(null, info.extraInfo)
                            info.detailedState.name == "DISCONNECTED" -> listener.onConnected()
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by the supplicant and network-state branches. Only DISCONNECTED and CONNECTED reach
     * the listener, and a null WifiInfo passes a null SSID.
     */
    private fun handleConnectionState(info: WifiInfo?, state: NetworkInfo.DetailedState) {
        Log.w("OTA : onReceive : ${info?.ssid ?: ""} : ${state}")
        when {
            state === NetworkInfo.DetailedState.DISCONNECTED -> listener.onConnected()
            state === NetworkInfo.DetailedState.CONNECTED -> {
                Log.d("wifiSupplicanState CONNECTED")
                listener.isAlreadyConnected(info, info?.ssid)
            }
        }
    }

    /**
     * Calling this before register does nothing. A repeated call is absorbed by catching the
     * IllegalArgumentException that unregisterReceiver throws for a receiver it does not know.
     */
    fun unregister() {
        if(appContext != null) {
            try {
                appContext!!.unregisterReceiver(this)
            }
            catch (e: IllegalArgumentException) {
                // Receiver not registered
            }
        }
    }
}
