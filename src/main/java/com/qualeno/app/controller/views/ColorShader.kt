/*
 * Builds SweepGradient shaders centred in a width × height area, either from a caller's colour
 * list or as a full hue ring rotated by an angle. createRingShader fills a shared 361-entry colour
 * array under a lock, reusing a shared three-value HSV array, and hands that array to the gradient
 * constructor.
 */
package com.qualeno.app.controller.views

import android.graphics.Color
import android.graphics.SweepGradient
import com.qualeno.core.util.MathUtil

class ColorShader private constructor(cx: Float, cy: Float, colors: IntArray, positions: FloatArray?) : SweepGradient(cx, cy, colors, positions) {


    companion object {

        private val colorCache = IntArray(361)
        /**
         * Despite its name, this array holds the hue, saturation and value passed to
         * Color.HSVToColor.
         */
        private val stops = floatArrayOf(0.toFloat(), 0.57.toFloat(), 0.75.toFloat())

        fun createRingShader(width: Int, height: Int, angle: Float, saturation: Float, value: Float, positions: FloatArray?): ColorShader {
            var ringAng: Float
            // The lock guards colorCache and stops, which every call shares.
            synchronized(colorCache) {
                ringAng = MathUtil.loop(MathUtil.toDegrees(angle), 0.0f, 360.0f)
                var cur: Int
                for (i in 0..359) {
                    // Indices above 270 become negative, then every index is shifted by −90 and
                    // the ring angle; with ringAng 0, i 0 gives hue −90, i 270 gives 180 and i 271
                    // gives −179, before wrapping.
                    if (i > 270) {
                        cur = i - 360
                    } else {
                        cur = i
                    }
                    cur -= 90
                    val hue = cur + ringAng
                    stops[0] = MathUtil.loop(hue, 0.0f, 360.0f)
                    stops[1] = saturation
                    stops[2] = value
                    // Colours are stored in reverse, at 360 − i, so the ring runs backward from
                    // the loop order.
                    colorCache[360 - i] = Color.HSVToColor(stops)
                }
                // Index 0 copies index 360, so the sweep's start and end colours match.
                colorCache[0] = colorCache[360]
                return ColorShader((width / 2).toFloat(), (height / 2).toFloat(), colorCache, positions)
            }
        }

        fun createFromColors(width: Int, height: Int, offsets: FloatArray?, colors: List<Int>): ColorShader {
            return ColorShader((width / 2).toFloat(), (height / 2).toFloat(), colors.toIntArray(), offsets)
        }

    }
}
