/*
 * Asks a light for its owner by sending a GetOwner message and naming StateOwner, tagged
 * DEVICE_STATE_OWNER, as the expected reply type.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable

class RefreshOwnerCommand(val light: Light, val acknowledge: Boolean = false, val requireResponse: Boolean = false) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        // Both flags go to send unchanged, and toFlowable turns its result into the stream
        // create() returns.
        return light.send(Device.GetOwnerMessage(Device.GetOwner()), Protocol.MessageType.DEVICE_STATE_OWNER, Device.StateOwner::class.java,
                acknowledge, requireResponse).toFlowable()
    }
}
