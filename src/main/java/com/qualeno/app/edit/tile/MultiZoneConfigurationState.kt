/*
 * Holds the editable position of one multizone device during configuration, along with a blurred
 * color preview drawn from its frame buffers. x, y and gravity start from the device's
 * userPositioning and are written back only by applyPositioning.
 */
package com.qualeno.app.edit.tile

import android.graphics.Bitmap

import com.qualeno.core.entity.MultiZoneDevice
import com.qualeno.core.entity.TileDeviceUserPositioning
import com.qualeno.core.sim.DeviceFrameBuffer

class MultiZoneConfigurationState(
        val tile: MultiZoneDevice,
        val isMirrored: Boolean,
        private val frameBuffers: List<Array<DeviceFrameBuffer>>,
        val productType: MultiZoneProductType = MultiZoneProductType.TILE
) {
    val index = tile.index

    var x = tile.userPositioning.xPosition
        set(value) {
            field = value
        }
    /**
     * The sign is flipped against the stored yPosition: a value of 2 on the device reads as -2
     * here and is negated back in applyPositioning.
     */
    var y = -tile.userPositioning.yPosition
        set(value) {
            field = value
        }
    var gravity = tile.userPositioning.gravityVector

    // color blob version
    val colors4 by lazy {
        // Built once on first access; with no frame buffers the bitmap stays unpainted.
        Bitmap.createBitmap(tile.width, tile.height, Bitmap.Config.ARGB_8888).apply {
            if (frameBuffers.isNotEmpty()) {
                paintColorGrid(isMirrored, frameBuffers[index][0].colors)
                applyBlur()
            }
        }
    }

    /**
     * Needs a non-empty frameBuffers with an entry at index; it builds a new buffer of the first
     * frame's size that holds the same colors value.
     */
    val copyFrameBuffer: DeviceFrameBuffer
        get() {
            val frameBuffer = frameBuffers[index][0]
            val result = DeviceFrameBuffer(frameBuffer.width, frameBuffer.height)
            result.colors = frameBuffer.colors
            return result
        }

    /**
     * Writes x, y and gravity back to the tile.
     */
    fun applyPositioning(): MultiZoneDevice {
        tile.userPositioning = TileDeviceUserPositioning(gravity, x, -y)
        return tile
    }
}
