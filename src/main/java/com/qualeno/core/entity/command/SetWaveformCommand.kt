/*
 * Sends one waveform effect (color, period, cycle count, skew and shape) to every reachable light
 * in a target. create builds one send per light through updateWaveform and passes the list to
 * parallelize, which yields the returned Flowable of results.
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

class SetWaveformCommand(
        val target: LightTarget,
        val color: HSBKColor,
        val period: Int,
        val cycles: Int,
        val skewRatio: Short = 0,
        val waveform: LightDevice.Waveform = LightDevice.Waveform.HALF_SINE,
        val acknowledge: Boolean = false,
        val requireResponse: Boolean = false
) : ReactiveCommand() {
    /**
     * Period and cycles arrive already widened from the Int fields, while acknowledge and
     * requireResponse are read from the command itself; the expected reply is the light state.
     */
    private fun updateWaveform(light: Light, color: HSBKColor, period: Long, cycles: Float, skewRatio: Short, waveform: LightDevice.Waveform): Single<ObservableResult> {
        val setWaveform = LightDevice.SetWaveform(0, false, color.hsbk, period, cycles, skewRatio, waveform)
        val msg = LightDevice.SetWaveformMessage(setWaveform)
        return light.send(msg, Protocol.MessageType.LIGHT_STATE, LightDevice.State::class.java, acknowledge = acknowledge, requireResponse = requireResponse)
    }

    override fun create(): Flowable<ObservableResult> {
        // Unreachable lights are skipped, so a target with none reachable gives parallelize an
        // empty list.
        val commands = target.lights.filter { it.reachability.isReachable }.map { light ->
            updateWaveform(light, color, period.toLong(), cycles.toFloat(), skewRatio, waveform)
        }
        return commands.parallelize()
    }
}
