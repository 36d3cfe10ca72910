package com.qualeno.core.entity.command

import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.extensions.parallelizeFlowable
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.util.MultiZoneUtil

import io.reactivex.Flowable
import io.reactivex.functions.BiFunction

import java.util.concurrent.TimeUnit

/**
 * [ReactiveCommand] to apply one of the [HSBKColor]s to each [Light] in the specified [LightTarget].
 *  - In cases where there are less colors in the list than [Light]s, then the colors
 * are cycled through and used again
 *  - The [Light]s are turned on, if they were powered off, and their color changed in parallel.
 *  - For lights with a device chain, the theme is applied with [ApplyThemeToTileCommand].
 *  - In cases with multi-zone support, the colors are assigned in even intervals to each zone.
 * @param hsbkColors The colors to apply.
 * @param duration The duration of the change in light color.
 * @param target The target to issue this command.
 * @param restrictForEffect If true, multi-zone lights get a single color change instead of
 *                          colors per zone.
 */
class ApplyThemeCommand(
        private val target: LightTarget,
        private val hsbkColors: List<HSBKColor>,
        private val style: ThemeApplicationStyle,
        private val duration: Long,
        val acknowledge: Boolean = false,
        val requireResponse: Boolean = false,
        val restrictForEffect: Boolean = false
) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        // Each light's sequence runs concurrently; the index only selects the colour for
        // single-colour lights.
        return Flowable.merge(target.lights.mapIndexed { index, light -> updateLight(light, index) })
    }

    private fun updateLight(light: Light, index: Int): Flowable<ObservableResult> {
        var flowable: Flowable<ObservableResult> = Flowable.empty()
        if (light.powerState === PowerState.OFF) {
            // concatWith below makes the power-on finish before any colour change is sent.
            flowable = UpdatePowerStateCommand(light, PowerState.ON, 0L,
                    acknowledge, requireResponse).create()
        }

        // A device chain takes precedence over multi-zone; restrictForEffect only matters for
        // multi-zone lights without one.
        flowable = if (light.deviceChain.isNotEmpty()) {
            flowable.concatWith(ApplyThemeToTileCommand(light, hsbkColors, style, duration, acknowledge, requireResponse).create())
        } else if (light.hasMultiZones && !restrictForEffect) {
            light.cloudNeedsMultiZoneChangeNotification = true
            flowable.concatWith(updateMultiZone(light))
        } else {
            light.cloudNeedsChangeNotification = true
            // Colours wrap by index, e.g. three colours and index 4 gives colour 1.
            flowable.concatWith(UpdateColorCommand(light, hsbkColors[index % hsbkColors.size],
                    duration, acknowledge, requireResponse).create())
        }
        return flowable
    }

    private fun updateMultiZone(light: Light): Flowable<ObservableResult> {
        var i = 0
        val lightZonesCount = light.lightZones.count.toInt()
        // Zones split into runs of roughly zones / (colours - 1), e.g. 16 zones and 5 colours give
        // runs of 4 starting at colours 0-3. With BLEND, colour 4 is then only a blend end.
        val intervalLength = Math.max(1,
                Math.round(lightZonesCount.toFloat() / Math.max(hsbkColors.size - 1, 1)))
        var flowables = listOf<Flowable<ObservableResult>>()
        val length = lightZonesCount

        var k = 0
        while (k < length) {
            // The last run is cut to the zones left, e.g. 10 zones in runs of 3 end with a run of
            // 1.
            val boundLength = Math.min(k + intervalLength, lightZonesCount) - k
            flowables += MultiZoneUtil.applyToRange(light, hsbkColors[i],
                    if (style == ThemeApplicationStyle.BLEND) {
                        MultiZoneUtil.getNextBoundsChecked(hsbkColors, i)
                    } else {
                        hsbkColors[i]
                    },
                    k,
                    boundLength, duration, acknowledge, requireResponse)
            // Clamped so extra runs from rounding reuse the last colour instead of indexing past
            // it.
            i = Math.min(hsbkColors.size - 1, i + 1)
            k += intervalLength
        }

        val flowable: Flowable<ObservableResult>
        if (light.hasSupport(DeviceCapabilities.FEATURE_SLOW_MULTIZONE_SEND_RATE)) {
            // Slow down the send rate to 4/second.
            flowable = Flowable.fromIterable(flowables)
                    .zipWith(Flowable.interval(250, TimeUnit.MILLISECONDS),
                            BiFunction { x: Flowable<ObservableResult>, _: Long -> x })
                    .flatMap { it }
        } else {
            flowable = flowables.parallelizeFlowable()
        }

        return flowable
    }
}
