/*
 * Decides whether a light's firmware is older than the release listed in a shared manifest map,
 * and picks which manifest release applies to a device. The age check needs LAN reachability and
 * both host and wifi versions. It first looks for a custom release chosen through user tags
 * starting with "fw_custom_", and otherwise uses the regular entry keyed by the device's firmware
 * id. User tags also set the channel, and a channel with no build falls back to the more stable
 * builds. Until setFirmwares supplies a map, every age check answers false.
 */
package com.qualeno.ota

import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.FirmwareVersion
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.ManifestFirmware
import com.qualeno.core.entity.ManifestFirmwareRelease
import com.qualeno.core.tags.UserTags

object LatestFirmwareBuild {
    /**
     * Keyed by firmware id or by custom key; null means no manifest is loaded, which makes the age
     * checks answer false.
     */
    private var firmwares: Map<String, ManifestFirmware>? = null

    /**
     * Only major and minor are shown, so major 3 and minor 70 give "3.70" and the build timestamp
     * is left out.
     */
    fun FirmwareVersion.versionString(): String {
        return "$major.$minor"
    }

    fun getFirmwares(): Map<String, ManifestFirmware>? {
        return firmwares
    }

    fun setFirmwares(firmwares: Map<String, ManifestFirmware>?) {
        this.firmwares = firmwares
    }

    @JvmStatic
    fun getHostFirmwareBuildFriendlyName(light: Light?): String =
            light?.hostFirmwareVersion?.versionString() ?: "Unknown"

    @JvmStatic
    fun getWifiFirmwareBuildFriendlyName(light: Light?): String =
            light?.wifiFirmwareVersion?.versionString() ?: "Unknown"

    @JvmStatic
    fun testIfFirmwareIsOld(light: Light?): Boolean {
        // A null light or one not reachable over LAN counts as not old.
        return light?.takeIf { light.reachability.isReachableViaLAN }?.let { testIfLightFirmwareIsOld(it) }
                ?: false
    }

    fun testIfLightFirmwareIsOld(light: Light): Boolean {
        val hostFirmwareVersion: FirmwareVersion? = light.hostFirmwareVersion
        val wifiFirmwareVersion: FirmwareVersion? = light.wifiFirmwareVersion

        if (hostFirmwareVersion == null || wifiFirmwareVersion == null) {
            return false
        }

        // If both timestamps are zero there is nothing to compare, so the firmware is treated as
        // current.
        if (hostFirmwareVersion.buildTimestamp == 0L && wifiFirmwareVersion.buildTimestamp == 0L) {
            return false
        }

        return testIfLightFirmwareIsOld(light.vendorId, light.productId, hostFirmwareVersion, wifiFirmwareVersion)
    }

    /**
     * Overload for callers that already hold the ids and versions; it repeats the zero-timestamp
     * guard because it can be called directly.
     */
    fun testIfLightFirmwareIsOld(vendorId: Long, productId: Long, hostFirmwareVersion: FirmwareVersion, wifiFirmwareVersion: FirmwareVersion): Boolean {
        if (hostFirmwareVersion.buildTimestamp == 0L && wifiFirmwareVersion.buildTimestamp == 0L) {
            return false
        }

        if (firmwares == null) {
            return false
        }

        // A custom build must match exactly; any other timestamp counts as outdated
        val customFw = getCustomFirmwareRelease(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion)
        if (customFw != null) {
            // A side whose timestamp is zero is skipped; host 100 against custom host 90 returns
            // true, so even a newer build differing from the custom one counts as old.
            return (hostFirmwareVersion.buildTimestamp != 0L && customFw.host.timestamp != hostFirmwareVersion.buildTimestamp) ||
                    (wifiFirmwareVersion.buildTimestamp != 0L && customFw.wifi.timestamp != wifiFirmwareVersion.buildTimestamp)
        }

        // No custom release matched above, so this returns the regular manifest entry for the
        // device's firmware id.
        val fwFull = getFirmwareRelease(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion)
        if (fwFull != null) {
            // Only a strictly newer manifest build counts: manifest 200 against light 150 is old,
            // 150 against 150 is not.
            return (hostFirmwareVersion.buildTimestamp != 0L && fwFull.host.timestamp > hostFirmwareVersion.buildTimestamp) ||
                    (wifiFirmwareVersion.buildTimestamp != 0L && fwFull.wifi.timestamp > wifiFirmwareVersion.buildTimestamp)
        }

        return false
    }

    @JvmStatic
    fun getCustomFirmwareRelease(vendorId: Long?, productId: Long?, hostFirmwareVersion: FirmwareVersion?, wifiFirmwareVersion: FirmwareVersion?): ManifestFirmwareRelease? {
        var customFirmware: ManifestFirmwareRelease? = null

        val firmwareId = DeviceCapabilities.firmwareId(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion)
        // The first tag that yields a release wins because of the break below; later tags are not
        // checked.
        for (tag in UserTags.hasTagsStartingWith("fw_custom_")) {
            // A tag "fw_custom_x" maps to the manifest key "custom_x_<firmwareId>"
            val customKey = tag.replace("fw_", "") + "_" + firmwareId
            val product = firmwares?.get(customKey)
            if (product != null) {
                val (stable, beta, custom) = product
                // Alpha falls back from custom to beta to stable, and beta falls back to stable.
                customFirmware = when (getUserReleaseType()) {
                    FirmwareChannel.RELEASE -> stable
                    FirmwareChannel.BETA -> beta ?: stable
                    FirmwareChannel.ALPHA -> custom ?: beta ?: stable
                    else -> null
                }
            }

            // A matching product with no build on the user's channel leaves this null, so the
            // search moves on to the next tag.
            if (customFirmware != null) {
                break
            }
        }

        return customFirmware
    }

    @JvmStatic
    fun getFirmwareRelease(vendorId: Long?, productId: Long?, hostFirmwareVersion: FirmwareVersion?, wifiFirmwareVersion: FirmwareVersion?): ManifestFirmwareRelease? {
        val firmwareId = DeviceCapabilities.firmwareId(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion)

        // Custom releases take priority over the regular entry for the same device.
        var latestFirmware: ManifestFirmwareRelease? = getCustomFirmwareRelease(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion)

        if (latestFirmware == null) {
            val product = firmwares?.get(firmwareId)
            if (product != null) {
                val (stable, beta, custom) = product
                // Same channel fallback as the custom lookup, except the else branch here gives
                // stable instead of null.
                latestFirmware = when (getUserReleaseType()) {
                    FirmwareChannel.RELEASE -> stable
                    FirmwareChannel.BETA -> beta ?: stable
                    FirmwareChannel.ALPHA -> custom ?: beta ?: stable
                    else -> stable
                }
            }
        }
        return latestFirmware
    }

    /**
     * When both tags are present, alpha wins over beta; with neither, the channel is release.
     */
    private fun getUserReleaseType(): Int {
        return when {
            UserTags.hasTag("fw_alpha") -> FirmwareChannel.ALPHA
            UserTags.hasTag("fw_beta") -> FirmwareChannel.BETA
            else -> FirmwareChannel.RELEASE
        }
    }
}
