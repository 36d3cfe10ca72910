/*
 * Describes a device capability with optional host and wifi firmware bounds and decides whether
 * given firmware versions fall within them. The four bound strings are parsed into versions on the
 * first isSupported call and reused on later calls; a bound that ends up null sets no limit.
 */
package com.qualeno.core.entity

data class ManifestCapability(
        val capability: String,
        val host_max: String?,
        val host_min: String?,
        val wifi_min: String?,
        val wifi_max: String?,
        val cohesion: String
) {
    private var initialized = false
    var minHost: FirmwareVersion? = null
    var maxHost: FirmwareVersion? = null
    var minWifi: FirmwareVersion? = null
    var maxWifi: FirmwareVersion? = null

    fun isSupported(hostVersion: FirmwareVersion, wifiVersion: FirmwareVersion): Boolean {
        if (!initialized) {
            minHost = FirmwareVersion.fromString(host_min)
            maxHost = FirmwareVersion.fromString(host_max)
            minWifi = FirmwareVersion.fromString(wifi_min)
            maxWifi = FirmwareVersion.fromString(wifi_max)
            initialized = true
        }

        // A version passes a bound unless it compares below the minimum or above the maximum, so
        // equal versions pass.
        val hostMinIsSupported = !(minHost != null && FirmwareVersion.compare(hostVersion, minHost) < 0)
        val hostMaxIsSupported = !(maxHost != null && FirmwareVersion.compare(hostVersion, maxHost) > 0)
        val wifiMinIsSupported = !(minWifi != null && FirmwareVersion.compare(wifiVersion, minWifi) < 0)
        val wifiMaxIsSupported = !(maxWifi != null && FirmwareVersion.compare(wifiVersion, maxWifi) > 0)

        // With OR cohesion either the host range or the wifi range must hold; any other value
        // needs both.
        return when (cohesion) {
            DeviceCapabilities.SupportType.OR -> ((hostMinIsSupported && hostMaxIsSupported) || (wifiMinIsSupported && wifiMaxIsSupported))
            else -> (hostMinIsSupported && hostMaxIsSupported && wifiMinIsSupported && wifiMaxIsSupported)
        }
    }
}
