/*
 * Restores saved power and color states to a set of lights by merging one command stream per light
 * into a single Flowable. For each light it first adds a waveform-optional color command, then
 * picks one color path: per-tile frames for lights with a device chain, zone ranges for multi-zone
 * lights, or a single color otherwise. Lights with a device chain return early and get no power
 * command. All other lights finish with a power-state command.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.extensions.ignoreError
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.sim.convertTo2DArray
import com.qualeno.core.structle.LightDevice
import com.qualeno.core.structle.MultiZone
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable

class RestoreLightStatesCommand(private val lightStates: Map<Light, Pair<PowerState, List<HSBKColor>>>) : ReactiveCommand() {
    override fun create(): io.reactivex.Flowable<com.qualeno.core.transport.rx.ObservableResult> {
        var command: io.reactivex.Flowable<ObservableResult> = Flowable.empty()
        lightStates.toList().forEach { (light: Light, state) ->
            val (power, colors) = state
            command.mergeWith(SetWaveformOptionalCommand(light, colors.first(), 0L, 1, waveform = LightDevice.Waveform.SAW, setBrightness = true).create())
            if (light.deviceChain.isNotEmpty()) {
                var chainColorIndex = 0
                // Walks the chain from the last device to the first while reading colors from the
                // front of the list, so the last device gets the first width times height colors.
                for (deviceIndex in light.deviceChain.indices.reversed()) {
                    val device = light.deviceChain[deviceIndex]
                    val colorCount = device.height * device.width
                    // subList throws IndexOutOfBoundsException when colors holds fewer than
                    // chainColorIndex + colorCount entries.
                    val chainColor = colors.subList(chainColorIndex, chainColorIndex + colorCount)
                    chainColorIndex += chainColor.size
                    if (chainColor.size == colorCount) {
                        val deviceColorMatrix = chainColor.toTypedArray().convertTo2DArray(device.width)
                        command = command.mergeWith(SetTileColor64Command(light, deviceIndex, 1, 0, 0, 0, device.width, deviceColorMatrix).create().ignoreError())
                    }
                }
                // Device chains get no power state restore
                return@forEach
            } else if (light.hasMultiZones) {
                // Run-length grouping of equal adjacent zone colors into index ranges, one zone
                // command per range. For example, [A, A, B] gives (0..1, A) and (2..2, B).
                val colorGroups = mutableListOf<MultiZoneColorRange>()
                var startIndex = 0
                colors.forEach { color ->
                    val group = colorGroups.lastOrNull()
                    if (group == null || group.color != color) {
                        // Closes the previous range at the zone just before the current one. The
                        // last range is never closed here and keeps the end reached by the
                        // increments below.
                        group?.endIndex = startIndex - 1
                        colorGroups.add(MultiZoneColorRange(startIndex, startIndex, color))
                    } else {
                        group.endIndex += 1
                    }
                    startIndex += 1
                }
                colorGroups.forEach { range ->
                    command = command.mergeWith(UpdateZoneColorCommand(light, range.startIndex.toShort(), range.color, 0L, MultiZone.ApplicationRequest.APPLY, range.endIndex.toShort()).create().ignoreError())
                }
            } else {
                // Single-zone lights get only the first saved color. An empty list would already
                // have thrown at the first() call in the waveform command.
                command = command.mergeWith(UpdateColorCommand(light, colors.first()).create().ignoreError())
            }
            // The power command uses a duration of 400L and is merged after the color commands of
            // the same light.
            command = command.mergeWith(UpdatePowerStateCommand(light, power, 400L).create().ignoreError())
        }
        return command
    }
}
