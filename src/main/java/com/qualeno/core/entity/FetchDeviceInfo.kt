/*
 * Sends one GetInfo request to its light and emits the reply as the command's result.
 */
package com.qualeno.core.entity

import com.qualeno.core.entity.command.ReactiveCommand
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.Flowable
import io.reactivex.Single

class FetchDeviceInfo(val light: Light) : ReactiveCommand() {
    override fun create(): Flowable<ObservableResult> {
        // Converting the Single means the command emits exactly one result.
        return sendInfoRequest().toFlowable()
    }

    internal fun sendInfoRequest(): Single<ObservableResult> {
        // The reply must be DEVICE_STATE_INFO, parsed as Device.StateInfo.
        return light.send(Device.GetInfoMessage(Device.GetInfo()), Protocol.MessageType.DEVICE_STATE_INFO, Device.StateInfo::class.java, false, true)
    }
}
