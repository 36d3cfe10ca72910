/*
 * Sends a 64-color frame to one tile in a light's device chain and records the same update in the
 * light's local state. The caller's color grid is rotated by the inverse of the tile's orientation
 * and flattened into the wire message. The unrotated grid is stored locally as a TileUpdate. The
 * preconditions are checked eagerly in create(), while the message build, the local update and the
 * send wait for subscription.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.sim.DeviceRect
import com.qualeno.core.sim.TileUpdate
import com.qualeno.core.sim.flattenToHsbk
import com.qualeno.core.sim.getRotatedColors
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.Protocol
import com.qualeno.core.structle.Tile
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable
import io.reactivex.Single

class SetTileColor64Command @JvmOverloads constructor(val light: Light,
                            private val tileIndex: Int,
                            val length: Int,
                            val fbIndex: Int,
                            val x: Int,
                            val y: Int,
                            val width: Int,
                            val colors: Array<Array<HSBKColor>>,
                            val duration: Long = 0L,
                            val acknowledge: Boolean = false,
                            val requireResponse: Boolean = false) : ReactiveCommand() {
    override fun create(): Flowable<ObservableResult> {
        // tileIndex must be a valid index into deviceChain, or this throws before any stream is
        // built.
        val invertedOrientation = light.deviceChain[tileIndex].orientation.invertedOrientation
        val waveformColors = colors.getRotatedColors(invertedOrientation).flattenToHsbk()
        // Throws IllegalArgumentException from create() itself. An 8 by 8 grid with width 8
        // passes, since 64 % 8 == 0, while width 7 fails.
        require(waveformColors.size == 64 && 64 % width == 0) { "input color array does not satisfy preconditions" }
        return Single.create<Message> { emitter ->
            val message = Tile.SetState64Message(Tile.SetState64(
                tileIndex.toShort(),
                length.toShort(),
                Tile.BufferRect(
                    fbIndex.toShort(),
                    x.toShort(),
                    y.toShort(),
                    width.toShort()),
                duration,
                waveformColors))

            // The stored rectangle takes its width from the first row's length and its height from
            // the row count, and it holds the unrotated colors under a key per tile and frame
            // buffer.
            light.setPropertyValueForKeyFromSource(TileUpdate(
                tileIndex,
                length,
                fbIndex,
                DeviceRect(x, y, colors[0].count(), colors.count()),
                colors.flattenToHsbk()
            ), Light.createDeviceChainColorKey(tileIndex, fbIndex), PropertySource.CLIENT)

            emitter.onSuccess(message)
        }.flatMap {
            // The send expects a TILE_STATE64 reply and passes on the acknowledge and
            // requireResponse flags.
            light.send(
                it, Protocol.MessageType.TILE_STATE64, Tile.State64::class.java,
                acknowledge,
                requireResponse
            )
        }.toFlowable()
    }
}
