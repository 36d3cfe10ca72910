/*
 * Asks a multizone light for its current effect with a GetEffect message, naming StateEffect,
 * tagged MULTI_ZONE_STATE_EFFECT, as the expected reply type.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.structle.MultiZone
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable

class RefreshMultiZoneEffectCommand(val light: Light, val acknowledge: Boolean = false, val requireResponse: Boolean = false) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        // Both flags go to send unchanged, and toFlowable turns its result into the stream
        // create() returns.
        return light.send(MultiZone.GetEffectMessage(MultiZone.GetEffect()), Protocol.MessageType.MULTI_ZONE_STATE_EFFECT, MultiZone.StateEffect::class.java,
            acknowledge, requireResponse).toFlowable()
    }
}
