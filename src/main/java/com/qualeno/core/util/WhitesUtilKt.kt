/*
 * List extensions over Kelvin segments that treat the list as sorted ascending by value:
 * endpoints, nearest value, clamping, filtering to a range and padding. Java callers reach them as
 * static methods of WhitesUtilKt.
 */
@file:JvmName("WhitesUtilKt")

package com.qualeno.core.util

import kotlin.math.abs

/**
 * Reads the last element, so it relies on ascending order and throws NoSuchElementException when
 * the list is empty.
 */
fun List<KelvinSegment>.max(): Int {
    return this.last().value
}

fun List<KelvinSegment>.min(): Int {
    return this.first().value
}

/**
 * Ties keep the earlier element, and an empty list returns 0. Example: values 2500 and 3000 with
 * num 2750 both differ by 250, so the result is 2500.
 */
fun List<KelvinSegment>.getClosestValue(num: Int): Int {
    val (_, closest) = this.fold(Pair<Int, Int>(Int.MAX_VALUE, 0)) { (lastDifference, lastClosest), value ->
        val abs = abs(value.value - num)
        if (abs < lastDifference) {
            Pair(abs, value.value)
        } else {
            Pair(lastDifference, lastClosest)
        }
    }
    return closest
}

fun List<KelvinSegment>.clamp(num: Int) : Int {
    return Math.max(this.first().value, Math.min(this.last().value, num))
}

fun List<KelvinSegment>.narrow(lowest: Int, highest: Int) : List<KelvinSegment> {
    return this.filter { (lowest > it.value || highest < it.value).not() }
}

//Pads the range to at least i entries by repeating its first and last segments
fun List<KelvinSegment>.widen(i: Int): List<KelvinSegment> {
    if (this.isEmpty()) throw IllegalStateException("KelvinSupportRange was empty")
    var full = this
    if (full.size < i) {
        // The front gets the floor of half the shortfall and the back gets the ceiling. Example: 5
        // entries with i = 16 gives 5 copies in front and 6 at the back.
        val lowKelvins = (0 until (i - full.size) / 2).map { full.first() }
        full = lowKelvins + full
        val highKelvins = (0 until Math.ceil((i - this.size) / 2.0).toInt()).map { full.last() }
        full = full + highKelvins
    }
    return full
}
