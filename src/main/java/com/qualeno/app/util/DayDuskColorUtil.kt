/*
 * Maps a kelvin, or a day and dusk segment's kelvin, to a UI colour through
 * Whites.findNearestUiColor; the context is not used.
 */
package com.qualeno.app.util

import android.content.Context
import com.qualeno.core.model.daydusk.DayDuskSegment

/**
 * Colours for the day and dusk screens: a segment shows the UI white nearest to its kelvin.
 */
class DayDuskColorUtil(context: Context) {

    fun getColorForKelvin(kelvin: Int): Int = Whites.findNearestUiColor(kelvin)

    fun getColorForSegment(segment: DayDuskSegment): Int = getColorForKelvin(segment.kelvin)
}
