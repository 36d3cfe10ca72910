/*
 * Maps kelvin temperatures to string resource ids and UI colours by nearest match over segments
 * parsed from the raw kelvin_profiles JSON. loadTemperatureLabels must run first, because it
 * stores the config in WhitesUtil and fills both lateinit tables that the lookups read.
 */
package com.qualeno.app.util

import android.content.Context
import com.google.gson.Gson
import com.qualeno.core.util.KelvinConfig
import com.qualeno.core.util.KelvinSegment
import com.qualeno.core.util.WhitesUtil
import com.qualeno.lifx.R
import kotlin.math.abs

object Whites {
    lateinit var temperatureToLabelResource: List<Pair<Int, Int>>
    lateinit var temperatureToLabelResourceMap: Map<Int, Int>

    /**
     * Keeps the smallest distance and its label id, so an empty table returns 0. On ties the
     * earlier entry wins: with entries 2700 and 3000 and input 2850, both differ by 150 and the
     * label for 2700 is returned.
     */
    fun findLabelResource(temperature: Int): Int =
        temperatureToLabelResource
            .fold(Int.MAX_VALUE to 0) { (minDiff, resourceId), (temp, labelResource) ->
                val diff = abs(temp - temperature)
                when (diff < minDiff) {
                    true -> diff to labelResource
                    false -> minDiff to resourceId
                }
            }
            .second

    /**
     * Here the accumulator slot named resourceId carries the matched temperature rather than a
     * resource id, and an empty table yields 0.
     */
    fun findNearestTemperature(temperature: Int): Int =
        temperatureToLabelResource
            .fold(Int.MAX_VALUE to 0) { (minDiff, resourceId), (temp, _) ->
                val diff = abs(temp - temperature)
                when (diff < minDiff) {
                    true -> diff to temp
                    false -> minDiff to resourceId
                }
            }
            .second

    /**
     * Searches FULL_SPECTRUM only and returns 0 when that list is null or empty.
     */
    @JvmStatic
    fun findNearestUiColor(temperature: Int): Int =
        (WhitesUtil.profileToKelvinSupportRange.FULL_SPECTRUM ?: emptyList())
            .fold(Int.MAX_VALUE to 0) { (minDiff, resourceId), segment ->
                val diff = abs(segment.value - temperature)
                when (diff < minDiff) {
                    true -> diff to segment.uiColor
                    false -> minDiff to resourceId
                }
            }
            .second

    fun loadTemperatureLabels(context: Context) {
        WhitesUtil.profileToKelvinSupportRange =
            Gson().fromJson(
                context.resources.openRawResource(R.raw.kelvin_profiles).reader().readText(),
                KelvinConfig::class.java
            )

        context.packageName.let { packageName ->
            temperatureToLabelResource =
                ((WhitesUtil.profileToKelvinSupportRange.FULL_SPECTRUM ?: listOf<KelvinSegment>()) +
                    (WhitesUtil.profileToKelvinSupportRange.DEFAULT ?: listOf<KelvinSegment>())).map { segment ->
                    segment.value to
                            context.resources.getIdentifier(segment.label, "string", packageName)
                }

            // For a repeated temperature associateBy keeps the last pair, so a DEFAULT label wins
            // in this map while the list folds return the first match.
            temperatureToLabelResourceMap =
                temperatureToLabelResource.associateBy({ it.first }, { it.second })
        }
    }
}
