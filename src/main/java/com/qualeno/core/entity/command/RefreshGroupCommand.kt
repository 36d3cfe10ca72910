/*
 * Asks a light for its group by sending a GetGroup message and naming StateGroup, tagged
 * DEVICE_STATE_GROUP, as the expected reply type.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable

class RefreshGroupCommand(val light: Light, val acknowledge: Boolean = false, val requireResponse: Boolean = false) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        // The acknowledge and requireResponse flags go to send unchanged, and toFlowable adapts
        // its result to the stream ReactiveCommand expects.
        return light.send(Device.GetGroupMessage(Device.GetGroup()), Protocol.MessageType.DEVICE_STATE_GROUP, Device.StateGroup::class.java,
                acknowledge, requireResponse).toFlowable()
    }
}
