/*
 * Pairs a firmware version string with its numeric timestamp.
 */
package com.qualeno.core.entity

data class ManifestFirmwareVersion(
        val timestamp: Long,
        val version: String
)
