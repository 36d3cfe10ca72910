/*
 * Describes a manifest product with its capabilities and brightness limits, which default to 0.03
 * through 1.0.
 */
package com.qualeno.core.entity

data class ManifestProduct(
        val name: String = "unset",
        val firmware: String = "unset",
        val capabilities: List<ManifestCapability> = emptyList(),
        val min_brightness: Float = 0.03f,
        val max_brightness: Float = 1.0f
) {
    /**
     * Built once, on first access.
     */
    val brightnessSupportRange by lazy { BrightnessSupportRange(min_brightness, max_brightness) }
}
