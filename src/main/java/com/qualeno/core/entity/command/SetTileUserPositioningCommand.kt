/*
 * Builds a tile user-position message for one tile of a light, stores the new positioning in the
 * light's local properties, then sends the message and emits the device acknowledgement as a
 * Flowable. Nothing runs until the result is subscribed.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.entity.TileDeviceUserPositioning
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.Protocol
import com.qualeno.core.structle.Tile

import io.reactivex.Single
import io.reactivex.SingleEmitter

class SetTileUserPositioningCommand(
        val light: Light,
        val tileIndex: Int,
        val userPositioning: TileDeviceUserPositioning,
        val acknowledge: Boolean = false,
        val requireResponse: Boolean = false
) : ReactiveCommand() {
    /**
     * Single.create defers the work, so the property write below runs again on every subscription;
     * the index is narrowed with toShort, so 32768 would wrap to -32768.
     */
    override fun create() = Single.create<Message> { s: SingleEmitter<Message> ->
        val tile = Tile.SetUserPosition(tileIndex.toShort(), userPositioning.gravityVector, userPositioning.xPosition, userPositioning.yPosition)
        val msg = Tile.SetUserPositionMessage(tile)
        // The key is per tile, e.g. index 2 gives device_chain2, and the write happens before the
        // send and is not undone if the send fails.
        light.setPropertyValueForKeyFromSource(Pair(tileIndex, userPositioning), "device_chain" + tileIndex, PropertySource.CLIENT)
        s.onSuccess(msg)
    }.flatMap { msg ->
        light.send(msg, Protocol.MessageType.DEVICE_ACKNOWLEDGEMENT, Device.Acknowledgement::class.java, acknowledge = acknowledge, requireResponse = requireResponse)
    }.toFlowable()
}
