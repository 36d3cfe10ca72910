/*
 * Writes a rectangle of the device's first frame buffer by blending source and target HSBK grids
 * at a progress factor, with flags choosing which channels blend; cells outside the buffer are
 * skipped.
 */
package com.qualeno.core.sim

import com.qualeno.core.model.HSBKColor
import io.reactivex.functions.Consumer

internal class RectangleInterpolator(private val rect: DeviceRect,
                                     private val device: SimDevice,
                                     private val srcRect: Array<Array<HSBKColor>>,
                                     private val trgRect: Array<Array<HSBKColor>>,
                                     private val interpolateHue: Boolean,
                                     private val interpolateSat: Boolean,
                                     private val interpolateBrightness: Boolean,
                                     private val interpolateKelvin: Boolean
) : Consumer<Float> {

    override fun accept(t: Float) {
        // Rows stop at the buffer height minus rect.y: height 8, rect.y 6 and rect.height 4 give
        // rows 0 and 1, so nothing is written past the bottom edge.
        for (y in 0 until minOf(rect.height, device.frameBuffers[0].colors.size - rect.y)) {
            // Columns are capped the same way against the length of row 0.
            for (x in 0 until minOf(rect.width, device.frameBuffers[0].colors[0].size - rect.x)) {
                val c = SimLight.interpolateColor(srcRect[y][x],
                        trgRect[y][x],
                        t,
                        interpolateHue,
                        interpolateSat,
                        interpolateBrightness,
                        interpolateKelvin)
                if (c.hue.isNaN())
                    throw IllegalStateException()
                // Cells lying off the top or left edge are skipped
                if (rect.y + y >= 0 && rect.x + x >= 0)
                    device.frameBuffers[0].colors[rect.y + y][rect.x + x] = c
            }
        }
    }
}
