/*
 * Wraps a list of schedules as ScheduleItem entries under the "schedules" key, in input order; an
 * empty list serializes as an empty array.
 */
package com.qualeno.core.cloud

import com.google.gson.annotations.SerializedName
import com.qualeno.core.entity.scheduling.Schedule

class ScheduleItems(schedules: List<Schedule>) {


    @SerializedName("schedules")
    private val scheduleItems: MutableList<ScheduleItem> = ArrayList()


    init {
        for(schedule in schedules){
            scheduleItems.add(ScheduleItem(schedule))
        }
    }
}
