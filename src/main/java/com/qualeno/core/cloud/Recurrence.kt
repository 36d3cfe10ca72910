/*
 * Turns an optional set of weekdays into the serialized "weekly" array of API strings; a null or
 * empty set gives an empty array.
 */
package com.qualeno.core.cloud

import com.google.gson.annotations.SerializedName
import com.qualeno.core.util.WeekDay

internal class Recurrence(daysOfWeek: Set<WeekDay>?) {
    @SerializedName("weekly")
    val weekly: Array<String>

    init {

        weekly =
            daysOfWeek?.let {
                // The !! throws if any weekday has no API string.
                if (it.isNotEmpty()) daysOfWeek.map { weekday ->
                    WeekDay.getAPIString(weekday)!!
                }.toTypedArray() else arrayOf()
            }?: arrayOf()
    }
}
