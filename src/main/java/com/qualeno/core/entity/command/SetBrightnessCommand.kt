/*
 * Sets the brightness of every reachable light in a target while keeping each light's hue,
 * saturation and kelvin. Each light's stream is merged into one Flowable. Lights that support the
 * waveform-optional message get it, and their locally cached zone and tile colors are updated in
 * step. Other lights get a plain color update.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.LightDevice
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable
import io.reactivex.Single

class SetBrightnessCommand @JvmOverloads constructor(val target: LightTarget,
                           val brightness: Float,
                           val duration: Long = 0L,
                           val acknowledge: Boolean = false,
                           val requireResponse: Boolean = false) : ReactiveCommand() {
    private fun updateLight(light: Light): io.reactivex.Flowable<ObservableResult> {
        // The capability check on vendor, product and both firmware versions decides which message
        // path is used.
        return if (DeviceCapabilities.hasSupport(light.vendorId, light.productId, light.hostFirmwareVersion, light.wifiFirmwareVersion, DeviceCapabilities.MESSAGE_LIFXv1_LIGHT_SET_WAVEFORM_OPTIONAL)) {
            // Single.create defers the cache updates and the message build until subscription, so
            // nothing local changes if the stream is never subscribed.
            Single.create<LightDevice.SetWaveformOptionalMessage> { emitter ->
                val color = HSBKColor(light.color.hue, light.color.saturation, brightness, light.color.kelvin)
                val waveformMessage = LightDevice.SetWaveformOptionalMessage(LightDevice.SetWaveformOptional(
                    0,
                    false,
                    color.hsbk,
                    duration,
                    1.0f,
                    0,
                    LightDevice.Waveform.SAW,
                    false,
                    false,
                    true,
                    false
                ))
                if (light.hasMultiZones) {
                    // Rewrites every cached zone color with the new brightness, keeping each
                    // zone's own hue, saturation and kelvin.
                    light.lightZones.colors = light.lightZones.colors.map { color ->
                        color.withBrightness(brightness)
                    }.toMutableList()
                }
                // Only frame buffer 0 of each chain position is rewritten in place and then
                // invalidated.
                light.chainFrameBuffers.forEachIndexed { chainPosition, frameBuffers ->
                    frameBuffers.getOrNull(0)?.let { frameBuffer ->
                        frameBuffer.colors.forEachIndexed { y, row ->
                            row.forEachIndexed { x, color ->
                                frameBuffer.colors[y][x] = color.withBrightness(brightness)
                            }
                        }

                        light.invalidateFrameBuffer(chainPosition, 0)
                    }
                }
                // Records the new color as coming from the client and flags the light for a cloud
                // change notification before the message is emitted.
                light.setPropertyValueForKeyFromSource(color, "color", PropertySource.CLIENT)
                light.cloudNeedsChangeNotification = true
                emitter.onSuccess(waveformMessage)
            }.flatMap { light.send(it, Protocol.MessageType.LIGHT_STATE, LightDevice.State::class.java) }.toFlowable()

        } else {
            val color = HSBKColor(light.color.hue, light.color.saturation, brightness, light.color.kelvin)
            // This path passes duration, acknowledge and requireResponse on to UpdateColorCommand.
            UpdateColorCommand(light, color, duration, acknowledge, requireResponse).create()
        }
    }

    override fun create(): io.reactivex.Flowable<com.qualeno.core.transport.rx.ObservableResult> {
        // Unreachable lights are skipped. If none remain, merging an empty list completes at once
        // without emitting.
        return target.lights.filter { it.reachability.isReachable }.map { light ->
            updateLight(light)
        }.let { Flowable.merge(it) }
    }
}

/**
 * Returns a new color with only the brightness replaced.
 */
fun HSBKColor.withBrightness(brightness: Float): HSBKColor {
    return HSBKColor(hue, saturation, brightness, kelvin)
}
