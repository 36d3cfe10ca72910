/*
 * Puts one light into a group: the name, the group id and a shared timestamp are first stored as
 * client-sourced properties on the light, then SetGroup is sent, expecting DEVICE_STATE_GROUP. A
 * GetGroup request is concatenated afterwards to read the group state back. The property writes
 * and the SetGroup message are built only on subscription, and create turns a null name into an
 * empty string.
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

class UpdateGroupCommand(val light: Light,
                         val groupId: LUID,
                         var groupName: String?,
                         val acknowledge: Boolean = false,
                         val requireResponse: Boolean = true) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        return updateGroup(groupName ?: "")
    }

    internal fun updateGroup(groupName: String): Flowable<ObservableResult> {
        return Single.create<Device.SetGroupMessage> {
            // Milliseconds times 1,000,000 gives nanoseconds, so 1,000 ms becomes 1,000,000,000;
            // the same value goes into the property and the message.
            val timestamp = System.currentTimeMillis() * 1000000 // Nanoseconds
            light.setPropertyValueForKeyFromSource(groupName, "group_name", PropertySource.CLIENT)
            light.setPropertyValueForKeyFromSource(groupId, "group_id", PropertySource.CLIENT)
            light.setPropertyValueForKeyFromSource(timestamp, "group_name_timestamp", PropertySource.CLIENT)
            it.onSuccess(Device.SetGroupMessage(Device.SetGroup(
                    groupId.toBytes(),
                    groupName,
                    timestamp)))
        }.flatMap {
            // concatWith subscribes the GetGroup read-back only after the SetGroup exchange
            // completes.
            light.send(it, Protocol.MessageType.DEVICE_STATE_GROUP, Device.StateGroup::class.java, acknowledge, requireResponse)
        }.concatWith(
                light.send(Device.GetGroupMessage(Device.GetGroup()), Protocol.MessageType.DEVICE_STATE_GROUP, Device.StateGroup::class.java, acknowledge, requireResponse)
        )
    }

    override fun toString(): String {
        // Uses the groupName field, so a null name prints as null rather than the empty string
        // sent by create.
        return String.format("Setting Group - Device: %s, Group: %s, Group Name: %s", light.id.toString(), groupId.toString(), groupName)
    }
}
