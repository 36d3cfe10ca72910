/*
 * A simulated tile device holds frame buffers, a power level, a position and one animation handle
 * per pixel. Rectangles are written into and read from a chosen frame buffer with the edges
 * clipped. Animations over a rectangle can be cancelled, and the device reports itself as a
 * Tile.StateDevice.
 */
package com.qualeno.core.sim

import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.LightDevice
import com.qualeno.core.structle.Tile
import io.reactivex.disposables.Disposable
import java.util.Random
import kotlin.math.max
import kotlin.math.min

@ExperimentalUnsignedTypes
class SimDevice(
        val index: Int,
        val width: Int,
        val height: Int,
        frameBufferCount: Int) {

    val frameBuffers: Array<DeviceFrameBuffer> = Array(frameBufferCount) { DeviceFrameBuffer(width, height) }
    var power = 0
    var userGravityVector = 0
    /**
     * Fixed at construction to a value from 0 to 359.
     */
    val gravityVector = Random().nextInt(360)
    val supportedFrameBufferCount: Short = 1
    var userX = index.toFloat()
    var userY: Float = 0f
    var animations = Array(height) { arrayOfNulls<Disposable>(width) }
    var powerAnimation: Disposable? = null

    /**
     * Reads back the power only when it equals 0xffff; any other level, such as 1, reads as 0. The
     * setter stores the value unchanged.
     */
    var protocolPower: Int
        get() = if (power == 0xffff) {
            power
        } else {
            0
        }
        set(value) {
            power = value
        }

    /**
     * Clamps the rectangle to the grid: x = -2 and width 4 on an 8-wide device covers columns 0
     * and 1. Each slot is nulled after disposal.
     */
    fun cancelAnimations(rect: DeviceRect) {
        val iStart = max(rect.y, 0)
        val iEnd = min(rect.y + rect.height, height)
        for (i in iStart until iEnd) {
            val jStart = max(rect.x, 0)
            val jEnd = min(rect.x + rect.width, width)
            for (j in jStart until jEnd) {
                animations[i][j]?.dispose()
                animations[i][j] = null
            }
        }
    }

    fun toStateTileDevice(): Tile.StateDevice {
        return Tile.StateDevice(
                Tile.AccelMeas(gravityVector.toShort(), 0, 0),
                userGravityVector,
                userX,
                userY,
                width.toShort(),
                height.toShort(),
                supportedFrameBufferCount,
                Device.StateVersion(),
                Device.StateHostFirmware(),
                0L)
    }

    /**
     * Reads rowCount rows of rect.width cells row-major; with width 3, i = 4 maps to x + 1, y + 1.
     * Cells off the grid become a default Hsbk.
     */
    fun hsbkArrayFromRect(rect: Tile.BufferRect, rowCount: Int): Array<LightDevice.Hsbk> {
        val fbi = rect.fbIndex.toInt()
        return Array(rect.width.toInt() * rowCount) { i ->
            val x = rect.x + i % rect.width.toInt()
            val y = rect.y + i / rect.width.toInt()
            if (y >= 0 &&
                    y < frameBuffers[fbi].colors.size &&
                    x >= 0 &&
                    x < frameBuffers[fbi].colors[0].size) {
                frameBuffers[fbi].colors[y][x].hsbk
            } else {
                LightDevice.Hsbk()
            }
        }
    }

    fun setRectangle(frameBufferIndex: Int, rect: DeviceRect, trgRect: Array<Array<HSBKColor>>) {
        // set a rectangle or pixel
        for (y in 0 until min(rect.height, frameBuffers[frameBufferIndex].colors.size - rect.y)) {
            for (x in 0 until min(rect.width, frameBuffers[frameBufferIndex].colors[0].size - rect.x)) {
                // The loop bounds clip the right and bottom edges, and this check skips negative
                // coordinates; trgRect is indexed from the rectangle's own origin.
                if ((rect.y + y) >= 0 && (rect.x + x) >= 0) {
                    frameBuffers[frameBufferIndex].colors[rect.y + y][rect.x + x] = trgRect[y][x]
                }
            }
        }
    }
}
