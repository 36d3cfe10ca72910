/*
 * Picks the address this host gives out as its own. A value stored in serverAddress wins;
 * otherwise the network interfaces are scanned on every call, in the order the platform lists
 * them, for the first IPv4 address that is not loopback.
 */
package com.qualeno.core.util

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

object NetworkUtil {
    /**
     * The ota_server_address setting: when set, the address that this host's firmware server binds
     * and names to the lights, in place of the first LAN address.
     */
    @JvmStatic
    var serverAddress: String? = null

    /**
     * The server address when set; otherwise the first IPv4 address of this host that is not a
     * loopback address, as text, or the loopback address when there is none.
     */
    fun getLocalHostAddress(): String = serverAddress ?: NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
            ?: InetAddress.getLoopbackAddress().hostAddress
}
