/*
 * Steers the process's traffic onto Wi-Fi on Android 5.0 and later. requestWifiNetwork asks
 * ConnectivityManager for a Wi-Fi network, and its NetworkCallback binds the whole process to the
 * offered network, reports it and unregisters itself. getWifiNetwork scans the networks already
 * known for a usable Wi-Fi one. getWifiNetworkAndBind hands that network to an
 * IConfigureWifiBinder so single sockets are bound to it instead of the whole process. Every path
 * reports null when no Wi-Fi network can be used.
 */
package com.qualeno.lifx.util

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.qualeno.core.IConfigureWifiBinder
import com.qualeno.core.util.Log

class NetworkEnforcer {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    class NetworkCallback(private val manager : ConnectivityManager, private val complete : ((network : Network?)-> Unit)) : ConnectivityManager.NetworkCallback()
    {
        /**
         * Only a network whose NetworkInfo reports TYPE_WIFI is accepted. Anything else, including
         * a missing NetworkInfo, reports null and leaves the callback registered, so a later
         * onAvailable can call complete again.
         */
        override fun onAvailable(network : Network) {

            val wifiInfo = manager.getNetworkInfo(network)

            if (wifiInfo != null && wifiInfo.type == ConnectivityManager.TYPE_WIFI) {
                // API 23 and later use bindProcessToNetwork, and API 21 and 22 use the older
                // static setProcessDefaultNetwork; either way, sockets the process opens
                // afterwards default to this network.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    manager.bindProcessToNetwork(network)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ConnectivityManager.setProcessDefaultNetwork(network)
                }

                // Exceptions from complete are caught so that the callback is still unregistered
                // below.
                try {
                    this.complete.invoke(network)
                }
                catch(e : Exception)
                {
                    e.printStackTrace()
                }

                // the request is released once the wifi network has been handed over
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    manager.unregisterNetworkCallback(this)
                }
            } else {

                complete.invoke(null)
            }
        }
    }

    companion object {

        fun requestWifiNetwork(context: Context, complete: ((network : Network?)-> Unit))
        {
            // without the CHANGE_NETWORK_STATE permission there is no point trying

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // API 23 and later check CHANGE_NETWORK_STATE at run time, and API 21 and 22 skip
                // the check. Anything older has no NetworkRequest, so it reports null at once.
                if (context.checkSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                    complete(null)
                    return
                }
            }
            else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                complete(null)
                return
            }

            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val builder = NetworkRequest.Builder()
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

            val callback = NetworkCallback(connectivityManager, complete)

            // The result arrives later through NetworkCallback.onAvailable, not when this call
            // returns.
            connectivityManager.requestNetwork(builder.build(), callback)
       }


        fun getWifiNetwork(connectivityManager : ConnectivityManager) : Network?
        {
            var wifiNetwork : Network? = null
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                // no public mechanism to identify the network
            } else
                {
                val allNetworks = connectivityManager.allNetworks
                Log.w("getWifiNetwork")
                // Logs every known network's state; this loop has no effect on the result.
                for (network in allNetworks) {
                    val info = connectivityManager.getNetworkInfo(network)
                    if (info != null) {
                        Log.w("${info.isConnectedOrConnecting} ${info.typeName} ${info.detailedState.name}")
                    }
                }

                // A network qualifies only if it is connected or connecting and has Wi-Fi
                // transport; when several do, the first in allNetworks order wins.
                val availableNetworks =
                    allNetworks.filter { connectivityManager.getNetworkInfo(it)?.isConnectedOrConnecting == true && connectivityManager.getNetworkCapabilities(it)?.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI
                    ) == true }
                wifiNetwork = availableNetworks.firstOrNull()
            }
            return wifiNetwork
        }

        fun getWifiNetworkAndBind(connectivityManager : ConnectivityManager, client: IConfigureWifiBinder) : Network?
        {
            val wifiNetwork: Network? = getWifiNetwork(connectivityManager)

            if (wifiNetwork!=null)
            {
                // The binder binds each socket it receives to the Wi-Fi network on API 22 and
                // later and does nothing below that; a failed bind is logged, not thrown.
                client.setWifiBinder {
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                        try {
                            wifiNetwork.bindSocket(it)
                        } catch (e: Exception) {
                            Log.d("Exception trying to bind socket $e")
                        }
                    }
                }
            }
            if (wifiNetwork == null)
            {
                client.setWifiBinder(null)
            }
            return wifiNetwork
        }

    }
}
