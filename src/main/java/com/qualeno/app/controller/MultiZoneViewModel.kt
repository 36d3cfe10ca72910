/*
 * Exposes the per-zone states to draw, and lets a caller add or remove the lights they come from.
 */
package com.qualeno.app.controller

import com.qualeno.app.edit.tile.MultiZoneConfigurationState
import com.qualeno.core.entity.Light

/**
 * The zones of a strip or the tiles of a chain as the canvas draws them, refreshed from a light.
 */
interface MultiZoneViewModel {
    val zoneConfigurations: List<MultiZoneConfigurationState>
    fun addLight(target: Light)
    fun removeLight(target: Light)
}
