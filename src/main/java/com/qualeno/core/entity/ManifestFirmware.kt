/*
 * Holds the optional latest, beta and alpha firmware releases from a manifest.
 */
package com.qualeno.core.entity

data class ManifestFirmware(
        val latest: ManifestFirmwareRelease?,
        val beta: ManifestFirmwareRelease?,
        val alpha: ManifestFirmwareRelease?
)
