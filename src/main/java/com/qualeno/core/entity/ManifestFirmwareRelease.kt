/*
 * Groups a release's host and wifi versions with its checksum and url.
 */
package com.qualeno.core.entity

data class ManifestFirmwareRelease(
        val host: ManifestFirmwareVersion,
        val wifi: ManifestFirmwareVersion,
        val checksum: String,
        val url: String
)
