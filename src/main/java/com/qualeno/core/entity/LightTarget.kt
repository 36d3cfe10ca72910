/*
 * Declares what a light target exposes and builds a snapshot that maps each of its lights to its
 * power state and current colors.
 */
package com.qualeno.core.entity

import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState

interface LightTarget {

    val lights: LightCollection
    val members: List<LUID>
    val hasMultiZones: Boolean
    val hasMultiZonesForEffects: Boolean
    val hasDeviceChain: Boolean
    val firstLight: Light?
    fun hasSupport(capability: DeviceCapabilities): Boolean
    fun addListener(listener: Light.LightListener)
    fun removeListener(listener: Light.LightListener)
    val color: HSBKColor
    val colorExtractHue: HSBKColor
    val colorExtractKelvin: HSBKColor
    var appEffectRunning: Boolean
    val powerState: PowerState
}

/**
 * Reads each light's state at call time and builds a new map on every call.
 */
fun LightTarget.getLightState(): Map<Light, Pair<PowerState, List<HSBKColor>>> {
    return lights.map {
        val powerState = it.powerState
        // Chained devices give the flattened first frame buffer of each chain index in order;
        // multizone lights give their zone colors; any other light gives its single color.
        val colors: List<HSBKColor> = when {
            it.deviceChain.isNotEmpty() -> {
                var result: List<HSBKColor> = emptyList()
                it.deviceChain.forEachIndexed { i, _ ->
                    result = result + it.chainFrameBuffers[i][0].colors.flatten().toList()
                }
                result
            }
            it.hasMultiZones -> it.lightZones.colors.toList()
            else -> listOf(it.color)
        }
        return@map it to (powerState to colors)
    }.toMap()
}

/**
 * The map of getLightState(), read as a property.
 */
val LightTarget.lightState: Map<Light, Pair<PowerState, List<HSBKColor>>>
    @JvmName("lightState") get() = getLightState()
