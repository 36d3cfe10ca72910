package com.qualeno.core.util

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

object NetworkUtil {

    /**
     * The first IPv4 address of this host that is not a loopback address, as text; the loopback
     * address when there is none.
     */
    fun getLocalHostAddress(): String = NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
            ?: InetAddress.getLoopbackAddress().hostAddress
}
