/*
 * Assigns an owner to a single light. On subscription, updateName stores the caller-supplied
 * timestamp, description and owner id as client-sourced properties. It then sends a SetOwner
 * message that carries the id's bytes, the description and the same timestamp, and expects a
 * DEVICE_STATE_OWNER reply. create wraps that one result as a Flowable.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable
import io.reactivex.Single

class UpdateOwnerCommand(val light: Light,
                         val ownerId: LUID,
                         val ownerDescription: String,
                         val updatedAt: Long,
                         val acknowledge: Boolean = false,
                         val requireResponse: Boolean = true) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        return updateName().toFlowable()
    }

    internal fun updateName(): Single<ObservableResult> {

       return Single.create<Device.SetOwnerMessage> { subscriber ->
            val message = Device.SetOwnerMessage(Device.SetOwner(ownerId.toBytes(), ownerDescription, updatedAt))
            light.setPropertyValueForKeyFromSource(updatedAt, "account_name_timestamp", PropertySource.CLIENT)
            light.setPropertyValueForKeyFromSource(ownerDescription, "account_name", PropertySource.CLIENT)
            light.setPropertyValueForKeyFromSource(ownerId, "account_id", PropertySource.CLIENT)
            subscriber.onSuccess(message)
        }.flatMap {
            light.send(it, Protocol.MessageType.DEVICE_STATE_OWNER, Device.StateOwner::class.java, acknowledge, requireResponse)
        }
    }

    override fun toString(): String {
        return String.format("Setting Owner - Device: %s, Description: %s, Owner: %s", light.id.toString(), ownerDescription, ownerId.toString())
    }
}
