/*
 * Sets a zone, or a run of zones, on each reachable light to one colour. It records those zones
 * locally and sends one SetColorZones message per light. create builds one Single per reachable
 * light through updateZoneColorLight and combines them with parallelize. The range runs from zone
 * to the larger of zone and lastZone, and its width decides which response type the send waits
 * for.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.extensions.parallelize
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.MultiZone
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.Flowable
import io.reactivex.Single

class UpdateZoneColorCommand @JvmOverloads constructor(val target: LightTarget, val zone: Short, var color: HSBKColor, val duration: Long = 0L, val application: MultiZone.ApplicationRequest = MultiZone.ApplicationRequest.APPLY, val lastZone: Short = 0,
                                  val acknowledge: Boolean = false, val requireResponse: Boolean = false)
    : ReactiveCommand() {
    override fun create(): Flowable<ObservableResult> {
        // Unreachable lights get no Single. The remaining Singles are combined by parallelize into
        // the returned Flowable.
        var singles = mutableListOf<Single<ObservableResult>>()
        with(target) {
            lights.filter { it.reachability.isReachable() }.forEach {
                singles.add(updateZoneColorLight(it))
            }
        }
        return singles.parallelize()
    }

    private fun updateZoneColorLight(light: Light) : Single<ObservableResult> {
        // The +1 and -1 cancel, so endZone is max(zone, lastZone). Zone 5 with the default
        // lastZone 0 gives 5, and zone 2 with lastZone 6 gives 6.
        var endZone = (Math.max(zone.toInt(), lastZone.toInt()) + 1 - 1).toShort()
        // A one-zone range expects a StateZone reply and a wider range expects StateMultiZone.
        // Apart from that, the branches build the same message.
        return if (endZone == zone) {
            Single.create<Message> { emitter ->
                if(!light.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS) && color.isColored()) {
                    // A light without colour support gets zero hue and saturation, the same
                    // brightness and its own current kelvin. The assignment replaces the command's
                    // color property, so it also applies to lights handled afterwards.
                    color = HSBKColor(0f, 0f, color.brightness, light.color.kelvin)
                }
                // Every zone in zone..endZone is recorded locally under its own zone_color key
                // before the message is sent.
                for(i in zone..endZone) {
                    light.setPropertyValueForKeyFromSource(Pair(i.toShort(), HSBKColor(color.hsbk)), "zone_color$i", PropertySource.CLIENT)
                }
                // The message carries the range, colour, transition duration and application mode.
                // The notification flag is set before the message is handed to send.
                val setMultiZone = MultiZone.SetColorZonesMessage(MultiZone.SetColorZones(zone, endZone, color.hsbk, duration, application))
                light.cloudNeedsMultiZoneChangeNotification = true
                emitter.onSuccess(setMultiZone)
            }.flatMap { previousMessage ->
                light.send(previousMessage, Protocol.MessageType.MULTI_ZONE_STATE_ZONE,
                        MultiZone.StateZoneMessage::class.java, acknowledge, requireResponse)
            }
        } else {
            // This branch takes the same steps as the single-zone branch, for a range of several
            // zones.
            Single.create<Message> { emitter ->
                if(!light.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS) && color.isColored()) {
                    color = HSBKColor(0f, 0f, color.brightness, light.color.kelvin)
                }
                for(i in zone..endZone) {
                    light.setPropertyValueForKeyFromSource(Pair(i.toShort(), HSBKColor(color.hsbk)), "zone_color$i", PropertySource.CLIENT)
                }
                val setMultiZone = MultiZone.SetColorZonesMessage(MultiZone.SetColorZones(zone, endZone, color.hsbk, duration, application))
                light.cloudNeedsMultiZoneChangeNotification = true
                emitter.onSuccess(setMultiZone)
            }.flatMap { previousMessage ->
                light.send(previousMessage, Protocol.MessageType.MULTI_ZONE_STATE_MULTI_ZONE,
                        MultiZone.StateMultiZoneMessage::class.java, acknowledge, requireResponse)
            }
        }
    }
}
