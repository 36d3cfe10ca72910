/*
 * Sets the infrared brightness on every reachable light of a target. For each light, updateLight
 * records the value as a client-sourced property and then sends a SetInfrared message that expects
 * a LIGHT_STATE_INFRARED reply. create combines the per-light Singles through the parallelize
 * extension into one Flowable.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.extensions.parallelize
import com.qualeno.core.structle.LightDevice
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable
import io.reactivex.Single

class UpdateInfraredBrightnessCommand @JvmOverloads constructor(val target: LightTarget,
                                       var infraredBrightness: Int,
                                       val replaceable: Boolean = false,
                                       val forceOnCloud: Boolean = true)
    : ReactiveCommand() {

    private fun updateLight(light: Light): Single<ObservableResult> {
        // Single.create defers its work until subscription, so the property write and the read of
        // the mutable infraredBrightness happen then, not when the command is built.
        return Single.create<LightDevice.SetInfraredMessage> { subscriber ->
            light.setPropertyValueForKeyFromSource(infraredBrightness, "infrared_brightness", PropertySource.CLIENT)
            val message = LightDevice.SetInfraredMessage(LightDevice.SetInfrared(infraredBrightness))
            subscriber.onSuccess(message)
        }.flatMap {
            // The two trailing false arguments fill the positions that the other commands take
            // from acknowledge and requireResponse.
            light.send(it, Protocol.MessageType.LIGHT_STATE_INFRARED, LightDevice.StateInfrared::class.java, false, false)
        }
    }

    override fun create(): Flowable<ObservableResult> {
        return target
                .lights
                .filter { it.reachability.isReachable }
                .map(::updateLight)
                .parallelize()
    }
}
