/*
 * Describes a Wi-Fi network whose ordering and equality depend only on its SSID, so two entries
 * with the same SSID but different security count as equal.
 */
package com.qualeno.app.onboarding

import com.qualeno.core.structle.Wifi

data class WifiNetwork(val ssid: String, val security: Wifi.Security) : Comparable<WifiNetwork> {

    /**
     * Sorts alphabetically by SSID using String.compareTo, which is case-sensitive.
     */
    override fun compareTo(other: WifiNetwork) = ssid.compareTo(other.ssid)

    override fun equals(other: Any?): Boolean {
        if (other !is WifiNetwork) return false
        return ssid == other.ssid

    }

    override fun hashCode(): Int {
        // Must agree with equals, which only compares the SSID
        return ssid.hashCode()
    }
}
