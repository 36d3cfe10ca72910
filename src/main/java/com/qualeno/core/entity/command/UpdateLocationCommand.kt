/*
 * Assigns a light to a location and then reads the location back. updateLocation stamps the change
 * with the current time and writes the name, id and timestamp into the light's client-sourced
 * properties. It then sends SetLocation and, after that finishes, a GetLocation request, so the
 * returned Flowable can emit two results.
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

class UpdateLocationCommand(val light: Light,
                            val locationId: LUID,
                            var locationName: String?,
                            val acknowledge: Boolean = false,
                            val requireResponse: Boolean = true) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        // A null name is both stored and sent as an empty string.
        return updateLocation(locationName?: "")
    }

    fun updateLocation(locationName: String): Flowable<ObservableResult> {

        return Single.create<Device.SetLocationMessage> { subscriber ->
            val updatedAt = System.currentTimeMillis() * 1000L * 1000L
            light.setPropertyValueForKeyFromSource(locationName, "location_name", PropertySource.CLIENT)
            light.setPropertyValueForKeyFromSource(locationId, "location_id", PropertySource.CLIENT)
            light.setPropertyValueForKeyFromSource(updatedAt, "location_name_timestamp", PropertySource.CLIENT)
            val message = Device.SetLocationMessage(Device.SetLocation(locationId.toBytes(), locationName, updatedAt))
            subscriber.onSuccess(message)
        }.flatMap {
            // concatWith subscribes to the GetLocation send only after the SetLocation send
            // finishes, so the query always follows the update; both sends use the same reply type
            // and flags.
            light.send(it, Protocol.MessageType.DEVICE_STATE_LOCATION, Device.StateLocation::class.java, acknowledge, requireResponse)
        }.concatWith(light.send(Device.GetLocationMessage(Device.GetLocation()), Protocol.MessageType.DEVICE_STATE_LOCATION, Device.StateLocation::class.java, acknowledge, requireResponse))
    }

    override fun toString(): String {
        return String.format("Setting Location - Device: %s, Location: %s, Location Name: %s", light.id.toString(), locationId.toString(), locationName)
    }

}
