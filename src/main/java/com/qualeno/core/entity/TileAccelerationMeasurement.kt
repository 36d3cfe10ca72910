/*
 * Classifies an accelerometer reading into an Orientation by the axis with the largest magnitude.
 */
package com.qualeno.core.entity

import kotlin.math.abs

data class TileAccelerationMeasurement(val x: Int, val y: Int, val z: Int) {
    val orientation: Orientation
        get() {
            val absX = abs(x)
            val absY = abs(y)
            val absZ = abs(z)
            // The reading (-1,-1,-1) is reported as right side up before any axis check.
            return if (x == -1 && y == -1 && z == -1) {
                Orientation.RIGHT_SIDE_UP
            } else if (absY > absX && absY > absZ) {
                if (y > 0) Orientation.UPSIDE_DOWN else Orientation.RIGHT_SIDE_UP
            } else if (absZ > absX && absZ > absY) {
                if (z > 0) Orientation.FACE_DOWN else Orientation.FACE_UP
            } else {
                // Ties fall through to x. For example, (0,5,5) gives ROTATE_LEFT because x is not
                // positive.
                if (x > 0) Orientation.ROTATE_RIGHT else Orientation.ROTATE_LEFT
            }
        }
}
