package com.qualeno.core.sim

import com.qualeno.core.entity.Orientation
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.LightDevice
import java.util.Arrays
import kotlin.math.min

/**
 * Represents a single device framebuffer with colors in 2D array
 */
class DeviceFrameBuffer(val width: Int, val height: Int) {

    // Initialise colours for one frame buffer to default values
    var colors = initializeColors2DArrays(height, width)

    /**
     * Returns whether the rotated result equals the previous colors; colors is replaced either
     * way.
     */
    fun setRectangle(orientation: Orientation, rect: DeviceRect, trgRect: Array<LightDevice.Hsbk>): Boolean {

        // set a rectangle or pixel
        val trgColors = initializeColors2DArrays(height, width)
        // Cells outside rect go back to the default colour because trgColors starts fresh. Rows
        // and columns past the buffer edge are clipped here, and negative offsets are skipped
        // below.
        for (y in 0 until min(rect.height, colors.size - rect.y)) {
            for (x in 0 until min(rect.width, colors[0].size - rect.x)) {
                // trgRect is row-major with stride rect.width, so with width 4 the cell x=1, y=2
                // is index 9.
                if ((rect.y + y) >= 0 && (rect.x + x) >= 0) {
                    val color = HSBKColor(trgRect[y * rect.width + x])
                    trgColors[rect.y + y][rect.x + x] = color
                }
            }
        }

        // Does the layout of the colors need to change due to orientation setting?
        val newColors = trgColors.getRotatedColors(orientation)

        // Compare the new rows with the existing ones
        val same = Arrays.deepEquals(newColors, colors)

        // Finally store our latest set of colors
        colors = newColors

        // return the result of the comparison
        return same
    }
}
