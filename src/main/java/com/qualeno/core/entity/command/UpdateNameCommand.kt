/*
 * Renames a single light. On subscription, updateName records the new name as a client-sourced
 * property and then sends a SetLabel message that expects a DEVICE_STATE_LABEL reply, using the
 * given acknowledge and requireResponse flags. create exposes that single result as a Flowable.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable
import io.reactivex.Single

class UpdateNameCommand @JvmOverloads constructor(val light: Light,
                        val name: String,
                        val acknowledge: Boolean = false,
                        val requireResponse: Boolean = true) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        return updateName().toFlowable()
    }

    internal fun updateName(): Single<ObservableResult> {

       return Single.create<Device.SetLabelMessage> { subscriber ->
            val message = Device.SetLabelMessage(Device.SetLabel(name))
            // The local property is set before the message is sent, and because it sits inside
            // Single.create it runs only once the Single is subscribed.
            light.setPropertyValueForKeyFromSource(name, "name", PropertySource.CLIENT)
            subscriber.onSuccess(message)
        }.flatMap {
            light.send(it, Protocol.MessageType.DEVICE_STATE_LABEL, Device.StateLabel::class.java, acknowledge, requireResponse)
        }
    }

    override fun toString(): String {
        return String.format("Setting Device Name - Device: %s, Name: %s", light.id.toString(), name)
    }
}
