package com.qualeno.core.entity.command

import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

/**
 * Command used to update the brightness of a [LightTarget]
 *
 * @constructor
 * @param target - [LightTarget] to update
 * @param intensity - Brightness intensity
 * @param useBrightnessOnly - Flag indicating if hue and saturation should be untouched
 * @param acknowledge - Flag indicating that acknowledgement is required
 * @param requireResponse - Flag indicating a [StateMessage] is required in response to the set message
 * submitted
 *
 * @property target - [LightTarget] to update
 * @property intensity - Brightness intensity
 * @property useBrightnessOnly - Flag indicating if hue and saturation should be untouched
 * @property acknowledge - Flag indicating that acknowledgement is required
 * @property requireResponse - Flag indicating a [StateMessage] is required in response to the set message
 * submitted
 *
 */
internal class UpdateBrightnessCommand(val target: LightTarget,
                              val intensity: Float,
                              val useBrightnessOnly: Boolean = false,
                              val acknowledge: Boolean = false,
                              val requireResponse: Boolean = false) : ReactiveCommand() {

    /**
     * Update the [Light]'s brightness
     *
     * @param light [Light]
     * @return [Flowable] [ObservableResult]
     */
    private fun updateBrightness(light: Light): Flowable<ObservableResult> {
        // Each step is emitted as an inner Flowable. concatMap subscribes to them one at a time in
        // emission order, so the zero brightness, power on and color change never overlap. BUFFER
        // holds the pending steps until concatMap asks for them.
        return Flowable.create<Flowable<ObservableResult>>({

            val emitter = it

            // If light is off
            if (light.powerState == PowerState.OFF) {

                // Set brightness to zero
                emitter.onNext(setBrightnessToZero(light, acknowledge, requireResponse))

                // Power light on
                emitter.onNext(UpdatePowerStateCommand(light, PowerState.ON, 0, acknowledge = acknowledge,
                        requireResponse = requireResponse).create())
            }

            // Get light HSB values
            val color = light.colorWithWhites

            // Clamp brightness to the supported range
            val range = DeviceCapabilities.brightnessSupportRange(light.vendorId, light.productId)
            // The intensity is clamped to the product's range. For example, with a range of 0.1 to
            // 1.0, an intensity of 1.5 becomes 1.0 and 0.0 becomes 0.1.
            val brightness = Math.min(Math.max(intensity, range.min), range.max)

            // This is set when the Flowable is subscribed, before any of the emitted commands run.
            light.cloudNeedsChangeNotification = true

            // This branch keeps hue, saturation and kelvin and changes only brightness. The other
            // branch builds the color from hue, brightness and range alone.
            if (color.isWhite || useBrightnessOnly) {
                emitter.onNext(UpdateColorCommand(light, HSBKColor(color.hue, color.saturation, brightness, color.kelvin),
                        duration = 300, acknowledge = acknowledge, requireResponse = requireResponse).create())
            } else {
                emitter.onNext(UpdateColorCommand(light, HSBKColor.getColor(color.hue, brightness, range), duration = 300,
                        acknowledge = acknowledge, requireResponse = requireResponse).create())
            }

            // Complete command
            emitter.onComplete()

        }, BackpressureStrategy.BUFFER).concatMap { it }
    }

    /**
     * Set the [Light]'s brightness to zero
     *
     * @param light [Light]
     * @param acknowledge Flag indicating if acknowledgement is required
     * @param requireResponse Flag indicating a state message is required in response
     * @return [Flowable]
     */
    fun setBrightnessToZero(light: Light, acknowledge: Boolean, requireResponse: Boolean) : Flowable<ObservableResult> {
        // This uses the product's minimum brightness rather than a literal zero.
        val color = light.colorWithWhites
        val hsb = HSBKColor(color.hue, color.saturation,
                DeviceCapabilities.brightnessSupportRange(light.vendorId, light.productId).min,
                color.kelvin)

        return UpdateColorCommand(light, hsb, duration = 0, acknowledge = acknowledge,
                requireResponse = requireResponse).create()
    }

    /**
     * Creates the command
     *
     * @return [Flowable]
     */
    override fun create(): Flowable<ObservableResult> {

        // Select reachable lights from target
        val lights = target.lights.filter { it.reachability.isReachable }

        // Only reachable lights are included. Merge runs each light's sequence at the same time,
        // and an empty list completes at once.
        val observables = lights.map { updateBrightness(it) }

        return Flowable.merge(observables)
    }
}
