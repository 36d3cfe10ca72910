/*
 * Bitmap helpers: a separable box blur built from two one-dimensional passes, and a null-tolerant
 * scale.
 */
package com.qualeno.app.util

import android.graphics.Bitmap

object ImageUtil {

    /**
     * A copy of bitmap with every pixel averaged over the (2 * radius + 1) square around it.
     */
    fun blurBitmap(bitmap: Bitmap, radius: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        var pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // One box pass along the rows, then one along the columns.
        pixels = boxBlur(pixels, w, h, radius, 1, w)
        pixels = boxBlur(pixels, h, w, radius, w, 1)
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * Averages each sample with its neighbours within radius along one line. step is the index
     * distance between samples of a line and lineStep the distance between lines, so (1, w) walks
     * rows and (w, 1) walks columns.
     */
    private fun boxBlur(src: IntArray, length: Int, lines: Int, radius: Int, step: Int, lineStep: Int): IntArray {
        val out = IntArray(src.size)
        for (line in 0 until lines) {
            for (i in 0 until length) {
                val sums = IntArray(4)
                var count = 0
                // The window is clipped at the ends, so with radius 2 the first sample averages
                // only 3 values; radius 0 copies.
                for (j in maxOf(0, i - radius)..minOf(length - 1, i + radius)) {
                    val p = src[line * lineStep + j * step]
                    // All four bytes, alpha included, are averaged separately, and the division
                    // truncates.
                    for (c in 0..3) sums[c] += (p shr (c * 8)) and 0xFF
                    count++
                }
                out[line * lineStep + i * step] = (0..3).fold(0) { acc, c -> acc or ((sums[c] / count) shl (c * 8)) }
            }
        }
        return out
    }

    /**
     * Null stays null.
     */
    fun scaleBitmap(bitmap: Bitmap?, height: Int, width: Int): Bitmap? =
            bitmap?.let { Bitmap.createScaledBitmap(it, width, height, true) }
}
