/*
 * Carries the state of one onboarding run: the light being set up, the wifi it should join with
 * its security and password, and the location and group it goes into. The activity and the
 * processor share and change one instance. Identity is the light id alone, so two targets for the
 * same light are equal whatever their other fields hold. toString masks the password.
 */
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
     * isSelected is read by the activity's detection timeout handling to choose the final dialog
     * that offers only abort.
     */
    var isSelected: Boolean = false
    var isActive: Boolean = false
    var isConnected: Boolean = false

    var isPaired: Boolean = false
    var isReady: Boolean = false
    var isLocked: Boolean = false
    var isEnabled : Boolean = false

    override fun equals(other: Any?): Boolean {
        return if (other is OnboardingTarget) this.lightId == other.lightId else false
    }

    override fun hashCode(): Int {
        // Built from lightId alone, as equals is, so equal targets share a hash code.
        return lightId.hashCode()
    }

    override fun toString(): String {
        return "OnboardingTarget(lightId=$lightId, lightSSID=$lightSSID, lighttBssid=$lighttBssid, wifiSSID=$wifiSSID, wifiSecurity=$wifiSecurity, password=${if (password != null) "***" else null}, locationId=$locationId, groupId=$groupId, locationName=$locationName, groupName=$groupName, lightName=$lightName)"
    }
}
