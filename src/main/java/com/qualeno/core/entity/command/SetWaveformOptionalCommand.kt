/*
 * Sends a waveform effect to every reachable light in a target, carrying four flags, one each for
 * hue, saturation, brightness and kelvin, alongside the color. Each light gets its own send from
 * updateWaveformOptional, and parallelize turns the list into the returned Flowable.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.extensions.parallelize
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.LightDevice
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable
import io.reactivex.Single

/**
 * All four flags default to false, so a caller must set any it wants; period is already a Long
 * here, and cycles is widened to Float when the request is built.
 */
class SetWaveformOptionalCommand(
        val target: LightTarget,
        val color: HSBKColor,
        val period: Long,
        val cycles: Int,
        val skewRatio: Short = 0,
        val waveform: LightDevice.Waveform = LightDevice.Waveform.HALF_SINE,
        val setHue: Boolean = false,
        val setSaturation: Boolean = false,
        val setBrightness: Boolean = false,
        val setKelvin: Boolean = false,
        val acknowledge: Boolean = false,
        val requireResponse: Boolean = false
) : ReactiveCommand() {

    /**
     * Reads every other value from the command's fields, so the light is the only per-call input;
     * the expected reply is the light state.
     */
    private fun updateWaveformOptional(light: Light): Single<ObservableResult> {
        val request = LightDevice.SetWaveformOptional(0, false, color.hsbk, period, cycles.toFloat(), skewRatio, waveform, setHue, setSaturation, setBrightness, setKelvin)
        val msg = LightDevice.SetWaveformOptionalMessage(request)
        return light.send(msg, Protocol.MessageType.LIGHT_STATE, LightDevice.State::class.java, acknowledge = acknowledge, requireResponse = requireResponse)
    }

    override fun create(): Flowable<ObservableResult> {
        // Lights failing the reachability check get no message.
        val commands = target.lights.filter { it.reachability.isReachable }.map { light ->
            updateWaveformOptional(light)
        }
        return commands.parallelize()
    }
}
