/*
 * Picks Kelvin segment lists for lights from the shared profileToKelvinSupportRange config, which
 * must be assigned before any call. The per-light overload chooses one profile by capability; the
 * target overload folds each light's list into one and pads it with widen. Null profiles become
 * empty lists, and empty-list errors fall back to the full spectrum.
 */
package com.qualeno.core.util

import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget

object WhitesUtil {

    /**
     * Being lateinit, reading it before assignment throws UninitializedPropertyAccessException,
     * which the catches below do not handle.
     */
    lateinit var profileToKelvinSupportRange: KelvinConfig

    fun kelvinSupportRange(lightTarget: LightTarget): List<KelvinSegment> {
        //Combine the supported ranges of all lights; where they differ, use the part of the full spectrum that spans all of them
        //An empty result makes widen throw, which falls back to the full spectrum
        try {
            var range = lightTarget.lights.fold<Light, List<com.qualeno.core.util.KelvinSegment>>(emptyList()) { acc, light ->
                if (acc.isEmpty()) {
                    kelvinSupportRange(light)
                } else {
                    val current = kelvinSupportRange(light)
                    // Only endpoints are compared, and an empty list for a light makes min() throw
                    // NoSuchElementException. Example: acc 2500..9000 and current 2700..6500 give
                    // the full-spectrum entries from 2500 to 9000.
                    if(current.min()!= acc.min() || current.max() != acc.max()) {
                        //Fallback to the full here
                        return@fold profileToKelvinSupportRange.FULL_SPECTRUM?.narrow(Math.min(current.min(), acc.min()), Math.max(current.max(), acc.max())) ?: emptyList()
                    }
                    acc
                }
            }
            // An empty merged list throws IllegalStateException here, which is caught below.
            return range.widen(16)
        }
        catch (e: IllegalStateException) {
            return profileToKelvinSupportRange.FULL_SPECTRUM ?: emptyList()
        }
        catch (e: NoSuchElementException) {
            return profileToKelvinSupportRange.FULL_SPECTRUM ?: emptyList()
        }
    }

    fun kelvinSupportRange(light: Light) : List<KelvinSegment> {
        return when {
            // Order sets priority: a light with several capabilities gets the first match.
            light.hasSupport(DeviceCapabilities.KELVIN_PROFILE_FULL_SPECTRUM) -> profileToKelvinSupportRange.FULL_SPECTRUM
            light.hasSupport(DeviceCapabilities.KELVIN_PROFILE_DAY_DUSK) -> profileToKelvinSupportRange.DAY_DUSK
            light.hasSupport(DeviceCapabilities.KELVIN_PROFILE_WHITE_800) -> profileToKelvinSupportRange.WHITE_800
            light.hasSupport(DeviceCapabilities.KELVIN_PROFILE_WHITE_SINGLE) -> profileToKelvinSupportRange.WHITE_SINGLE
            else -> profileToKelvinSupportRange.DEFAULT
        } ?: emptyList()
    }

    fun getFullKelvinSupportRange() :List<KelvinSegment>{
        return profileToKelvinSupportRange.FULL_SPECTRUM ?: emptyList()
    }
}
