/*
 * Parsed manifest: firmwares keyed by string, vendors keyed by number.
 */
package com.qualeno.core.entity

data class JsonManifest(
	val firmwares: Map<String,ManifestFirmware>,
	val vendors: Map<Long,ManifestVendor>
)
