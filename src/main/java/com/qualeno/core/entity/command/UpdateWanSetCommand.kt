/*
 * Sends one Wan set message carrying the wanSet flag to a single light and returns its Wan.State
 * reply as a one-item Flowable. Acknowledgement is requested by default, and toString describes
 * the command by device id and flag.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.structle.Protocol
import com.qualeno.core.structle.Wan
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable

class UpdateWanSetCommand constructor(val light: Light, val wanSet: Boolean, val acknowledge: Boolean = true, val requireResponse: Boolean = false)
    : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {

        val message = Wan.SetMessage(Wan.Set(wanSet))

        return light.send(message, Protocol.MessageType.WAN_STATE, Wan.State::class.java, acknowledge, requireResponse).toFlowable()
    }

    override fun toString(): String {
        return String.format("Setting Wan Set - DeviceID: %s, Cloud Set: %b", light.id.toString(), wanSet)
    }
}
