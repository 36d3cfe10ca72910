/*
 * Asks a light for its location by sending a GetLocation message and naming StateLocation, tagged
 * DEVICE_STATE_LOCATION, as the expected reply type.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable

class RefreshLocationCommand(val light: Light, val acknowledge: Boolean = false, val requireResponse: Boolean = false) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        // Both flags go to send unchanged, and toFlowable turns its result into the stream that
        // create() must return.
        return light.send(Device.GetLocationMessage(Device.GetLocation()), Protocol.MessageType.DEVICE_STATE_LOCATION, Device.StateLocation::class.java,
                acknowledge, requireResponse).toFlowable()
    }
}
