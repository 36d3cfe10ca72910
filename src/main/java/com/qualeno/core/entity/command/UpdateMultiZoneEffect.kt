/*
 * Applies a multi-zone effect to every reachable light in a target. createEffectSettings builds
 * the settings from the type, speed, duration and reverse flag. updateLight caches those settings
 * on the light and sends them in a SetEffect message that expects a MULTI_ZONE_STATE_EFFECT reply.
 * create merges the per-light Singles through parallelize into one Flowable.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.extensions.parallelize
import com.qualeno.core.structle.MultiZone
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.util.Log

import io.reactivex.Flowable
import io.reactivex.Single

class UpdateMultiZoneEffect @JvmOverloads constructor(val target: LightTarget,
                            var speed: Long,
                            val duration: Long = 0,
                            val reverse: Boolean = false,
                            val type: MultiZone.EffectType) : ReactiveCommand() {

    private fun updateLight(light: Light): Single<ObservableResult> {
        return Single.create<MultiZone.SetEffectMessage> { subscriber ->
            Log.w("Update MultiZoneEffect : $reverse : $speed : ${type}")
            val effectSettings = createEffectSettings()
            val message = MultiZone.SetEffectMessage(MultiZone.SetEffect(effectSettings))
            // An OFF type clears the light's cached effect to null, and any other type stores the
            // same settings that are sent.
            light.multiZoneEffect = if(type == MultiZone.EffectType.OFF) null else effectSettings
            subscriber.onSuccess(message)
        }.flatMap {
            light.send(it, Protocol.MessageType.MULTI_ZONE_STATE_EFFECT, MultiZone.StateEffect::class.java)
        }
    }

    /**
     * Each call builds a new settings object, so every light gets its own instance. The
     * parameter's second slot is 0 when reverse is true and 1 otherwise.
     */
    private fun createEffectSettings(): MultiZone.EffectSettings{
        val reverseValue = Math.round(Math.random())

        val parameters = MultiZone.EffectParameter(0,
                if (reverse) 0 else 1,
                1,
                0,
                0,
                0,
                0,
                0)

        val settings = MultiZone.EffectSettings(reverseValue,
                type,
                0,
                speed,
                duration,
                0,
                0,
                parameters)

        return settings
    }

    override fun create(): Flowable<ObservableResult> {
        return target
                .lights
                .filter { it.reachability.isReachable }
                .map(::updateLight)
                .parallelize()
    }
}
