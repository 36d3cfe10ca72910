/*
 * For each reachable light in the target, builds a deferred Single that writes one color into the
 * light's local model and then sends a SetColor message expecting a LIGHT_STATE reply; create
 * combines these Singles with parallelize. The local changes run inside Single.create, so zones,
 * tile buffers and the color property change only when the result is subscribed. Lights without
 * FEATURE_LIGHT_COLORS get a white at the requested brightness instead of a colored value.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.extensions.parallelize
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.LightDevice
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.Flowable
import io.reactivex.Single

class UpdateColorCommand(val target: LightTarget,
                         val color: HSBKColor,
                         val duration: Long = 0,
                         val acknowledge: Boolean = false,
                         val requireResponse: Boolean = false): ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        val messages = target.lights
                .filter { it.reachability.isReachable }
                .map { updateLight(it) }

        return messages.parallelize()
    }

    private fun updateLight(light: Light): Single<ObservableResult> {
        return Single.create<Message> {
                    // colorToSet is the value used for every later step, so the model, the frame
                    // buffers and the outgoing message always agree.
                    var colorToSet = color
                    // Lights without color support only take the brightness, keeping their own kelvin
                    if(!light.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS) && color.isColored()){
                        // For example, a colored request at brightness 0.5 on such a light becomes
                        // hue 0, saturation 0, brightness 0.5 and the kelvin read from
                        // light.color.
                        colorToSet = HSBKColor(0f, 0f, color.brightness, light.color.kelvin)
                    }

                    if (light.hasMultiZones) {
                        // Each zone is replaced by the same color, and the list keeps its previous
                        // zone count.
                        light.lightZones.colors = light.lightZones.colors.map { colorToSet }.toMutableList()
                    }

                    // Only the first buffer of each tile entry is overwritten in place, then
                    // invalidated with the same tile index and buffer 0; entries with no buffers
                    // are skipped.
                    light.chainFrameBuffers.forEachIndexed { index, tileBuffer ->
                        tileBuffer.getOrNull(0)?.let { buffer ->
                            buffer.colors.forEachIndexed { i, colors ->
                                colors.forEachIndexed { j, _ ->
                                    buffer.colors[i][j] = colorToSet
                                }
                            }
                            light.invalidateFrameBuffer(index, 0)
                        }
                    }

                    light.setPropertyValueForKeyFromSource(colorToSet, "color", PropertySource.CLIENT)
                    val setLightMessage = LightDevice.SetColor(0, colorToSet.getHsbk(), duration)
                    light.cloudNeedsChangeNotification = true
                    it.onSuccess(LightDevice.SetColorMessage(setLightMessage))
                }
                .flatMap {
                    // acknowledge and requireResponse are passed straight to send, which is
                    // subscribed only after the local model has been updated.
                    light.send(it, Protocol.MessageType.LIGHT_STATE, LightDevice.State::class.java, acknowledge, requireResponse)
                }
    }
}
