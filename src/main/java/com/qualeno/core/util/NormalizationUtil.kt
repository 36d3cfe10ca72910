package com.qualeno.core.util

/**
 * Utilities for normalizing/scaling etc.
 */
class NormalizationUtil {

    companion object {
        /**
         * Normalize a given float within range [min, max] to range [newMin, newMax].
         */
        fun normalizeRange(min: Float, max: Float, newMin: Float, newMax: Float, float: Float): Float {
            // The input is clamped first, so out-of-range values land on newMin or newMax. If min
            // equals max, the division gives NaN.
            val cappedFloat = Math.min(Math.max(float, min), max)
            // With range 0..255 mapped to 0..100, an input of 127.5 gives 50.
            return ((cappedFloat - min) / (max - min)) * (newMax - newMin) + newMin
        }

        /**
         * Normalize a number given range [oldMin, oldMax] to a percentage value between [newMin, newMax].
         */
        fun normalizeBrightnessToPercentageRange(oldMin: Float, oldMax: Float, newMin: Int, newMax: Int, float: Float): Int {
            return Math.round(normalizeRange(oldMin, oldMax, newMin.toFloat(), newMax.toFloat(), float))
        }

        /**
         * Normalize a percentage value between range [oldMin, oldMax] to a number between [newMin, newMax].
         */
        fun normalizePercentageToBrightnessRange(oldMin: Int, oldMax: Int, newMin: Float, newMax: Float, int: Int): Float {
            return normalizeRange(oldMin.toFloat(), oldMax.toFloat(), newMin, newMax, int.toFloat())
        }

        /**
         * Compute arithmetic average.
         */
        fun average(numbers: Collection<Int>): Int {
            // An empty collection gives 0/0f, which is NaN, and Math.round(NaN) returns 0.
            return Math.round(numbers.sum() / numbers.size.toFloat())
        }

        fun Collection<Float>.average(): Float {
            // An empty collection gives 0f/0, which is NaN.
            return this.sum() / this.size
        }
    }

}
