/*
 * Changes only the hue of each reachable light in the target. Each light keeps its own saturation,
 * brightness and kelvin through a per-light UpdateColorCommand, and the results are merged.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.Flowable

class UpdateHueCommand(private val target: LightTarget, private val hue: Float, private val duration: Long, private val replaceable: Boolean) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        val messages = target.lights
                .filter { it.reachability.isReachable }
                .map { updateHue(it) }

        return Flowable.merge(messages)
    }

    private fun updateHue(light: Light): Flowable<ObservableResult> {
        // light.color is read when create is called, not when the result is subscribed.
        val hsbk = light.color
        val color = HSBKColor(hue, hsbk.saturation, hsbk.brightness, hsbk.kelvin)

        // replaceable is passed as acknowledge; requireResponse keeps the UpdateColorCommand
        // default of false, and lights without color support still receive the desaturated
        // fallback.
        return UpdateColorCommand(target = light,
                color = color,
                duration = duration,
                acknowledge = replaceable).create()
    }
}
