package com.qualeno.app.onboarding

import com.qualeno.core.entity.LUID
import com.qualeno.core.structle.Wifi

class OnboardingTarget(    var lightId : LUID,
                           val lightSSID : String,
                           val lighttBssid : String,
                           var wifiSSID : String?,
                           var wifiSecurity : Wifi.Security?,
                           var password : String?,
                           var locationId : LUID?,
                           var groupId : LUID?,
                           var locationName : String?,
                           var groupName : String?,
                           var lightName : String)  {

    /**
     * These state flags are left out of equals, hashCode and toString.
     */
    var isSelected: Boolean = false
    var isActive: Boolean = false
    var isConnected: Boolean = false

    var isPaired: Boolean = false
    var isReady: Boolean = false
    var isLocked: Boolean = false
    var isEnabled : Boolean = false

    /**
     * Two targets are equal whenever they share lightId, whatever their Wi-Fi settings, names or
     * flags.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is OnboardingTarget) this.lightId == other.lightId else false
    }

    override fun hashCode(): Int {
        var result = lightId.hashCode()
        result = 31 * result + lightSSID.hashCode()
        result = 31 * result + lighttBssid.hashCode()
        // Null fields contribute 0 to the hash.
        result = 31 * result + (wifiSSID?.hashCode() ?: 0)
        result = 31 * result + (wifiSecurity?.hashCode() ?: 0)
        result = 31 * result + (password?.hashCode() ?: 0)
        result = 31 * result + (locationId?.hashCode() ?: 0)
        result = 31 * result + (groupId?.hashCode() ?: 0)
        result = 31 * result + (locationName?.hashCode() ?: 0)
        result = 31 * result + (groupName?.hashCode() ?: 0)
        result = 31 * result + lightName.hashCode()
        return result
    }

    override fun toString(): String {
        return "OnboardingTarget(lightId=$lightId, lightSSID=$lightSSID, lighttBssid=$lighttBssid, wifiSSID=$wifiSSID, wifiSecurity=$wifiSecurity, password=$password, locationId=$locationId, groupId=$groupId, locationName=$locationName, groupName=$groupName, lightName=$lightName)"
    }
}
