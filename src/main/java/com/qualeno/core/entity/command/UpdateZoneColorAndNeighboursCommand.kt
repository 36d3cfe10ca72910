/*
 * Sets one zone of each reachable light to a colour and blends the zones on either side toward it.
 * create builds a flow for each light through updateZoneColorLight and merges them. Each per-light
 * flow emits UpdateZoneColorCommand flows, and flatMap subscribes to them, so the target zone and
 * up to two neighbour updates go out together. limitDistanceTo caps how far a neighbour's
 * reference hue can sit from the new hue before the two are averaged.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.MultiZone
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import kotlin.math.abs

class UpdateZoneColorAndNeighboursCommand @JvmOverloads constructor(val target: LightTarget, val zone: Short, var color: HSBKColor, val duration: Long = 0L, val application: MultiZone.ApplicationRequest = MultiZone.ApplicationRequest.APPLY, val lastZone: Short = 0,
                                               val acknowledge: Boolean = false, val requireResponse: Boolean = false)
    : ReactiveCommand() {
    override fun create(): Flowable<ObservableResult> {
        // Unreachable lights are skipped. If none are reachable the list is empty and the merged
        // Flowable completes without emitting.
        var flowables = mutableListOf<Flowable<ObservableResult>>()
        with(target) {
            lights.filter { it.reachability.isReachable() }.forEach {
                flowables.add(updateZoneColorLight(it))
            }
        }
        return Flowable.merge(flowables)
    }

    private fun updateZoneColorLight(light: Light) : Flowable<ObservableResult> {
        // Work runs only on subscription. Each onNext pushes a whole command Flowable, and the
        // trailing flatMap subscribes to it. BUFFER holds these inner Flowables until flatMap
        // requests them.
        return Flowable.create<Flowable<ObservableResult>>({ emitter ->
            emitter.onNext(UpdateZoneColorCommand(light, zone, color, duration, application, lastZone).create())
            // The target zone is recorded locally under its zone_color key right after its command
            // is queued.
            light.setPropertyValueForKeyFromSource(Pair(zone, HSBKColor(color.hsbk)), "zone_color$zone", PropertySource.CLIENT)
            // A lower neighbour exists only above zone 0. Its reference colour comes from the zone
            // one further out, so zone 3 uses colors[1] for zone 2. When the neighbour is zone 0,
            // zone 0's own colour is used.
            if(zone > 0) {
                val nextZone = (zone - 1).toShort()
                var nextZoneColor: HSBKColor
                if(nextZone > 0) {
                    nextZoneColor = light.lightZones.colors[nextZone - 1] as HSBKColor
                } else {
                    nextZoneColor = light.lightZones.colors[nextZone.toInt()] as HSBKColor
                }
                // The reference hue is first pulled within 90 degrees of the new colour and then
                // averaged with it. The resulting command touches only nextZone, because lastZone
                // is set to nextZone.
                val colorToSet = arrayOf(nextZoneColor.limitDistanceTo(color), color)
                emitter.onNext(UpdateZoneColorCommand(light, nextZone, HSBKColor.getAverageColor(colorToSet.toList()), duration, application, nextZone, acknowledge, requireResponse).create())
                light.setPropertyValueForKeyFromSource(Pair(nextZone, HSBKColor(color.hsbk)), "zone_color$nextZone", PropertySource.CLIENT)
            }
            // The upper neighbour mirrors the lower one. With 8 zones, zone 3 updates zone 4 from
            // colors[5] and zone 6 updates zone 7 from colors[7]. Zone 7 has no upper neighbour.
            if(zone < (light.lightZones.count - 1)) {
                val nextZone = (zone + 1).toShort()
                var nextZoneColor: HSBKColor
                if(nextZone < (light.lightZones.count - 1)) {
                    nextZoneColor = light.lightZones.colors[nextZone + 1] as HSBKColor
                } else {
                    nextZoneColor = light.lightZones.colors[nextZone.toInt()] as HSBKColor
                }
                val colorToSet = arrayOf(nextZoneColor.limitDistanceTo(color), color)
                emitter.onNext(UpdateZoneColorCommand(light, nextZone, HSBKColor.getAverageColor(colorToSet.toList()), duration, application, nextZone, acknowledge, requireResponse).create())
                light.setPropertyValueForKeyFromSource(Pair(nextZone, HSBKColor(color.hsbk)), "zone_color$nextZone", PropertySource.CLIENT)
            }
            // The flag is set once per light, after all its zone commands have been emitted and
            // before completion.
            light.cloudNeedsMultiZoneChangeNotification = true
            emitter.onComplete()
        }, BackpressureStrategy.BUFFER).flatMap { it -> it }
    }

    // Keeps this colour's hue within 90 degrees of the other colour's hue.
    private fun HSBKColor.limitDistanceTo(other: HSBKColor): HSBKColor {
        // distance is the gap measured the short way round the hue circle, from 0 to 180.
        var distance = if(hue > other.hue) hue - other.hue else other.hue - hue
        if(distance > 180) {
            distance = 360 - distance
        }
        if(abs(distance) > 90) {
            // The new hue is placed 90 degrees from other, on the side where this hue lies. With
            // other at 10 and this at 150, distance 140 plus 10 equals 150, so the new hue is 100.
            // Saturation, brightness and kelvin are kept.
            val newHue = if(((distance + other.hue) % 360) == hue)  other.hue + 90 else other.hue - 90
            return HSBKColor(newHue, saturation, brightness, kelvin)
        }
        return this
    }
}
