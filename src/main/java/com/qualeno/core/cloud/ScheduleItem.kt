/*
 * Flattens a Schedule into the JSON shape sent to the cloud. Id, flag, label, tags and next
 * execution time sit at the top level. The action settings go into Params. Timing goes into
 * ScheduleOptions, built from a Recurrence, the time, the time zone and an optional SolarEvent.
 * createdAt and updatedAt start as null and are the only mutable fields.
 */
package com.qualeno.core.cloud

import com.google.gson.annotations.SerializedName
import com.qualeno.core.entity.scheduling.Schedule
import com.qualeno.core.entity.scheduling.Schedule.Operation

class ScheduleItem(schedule: Schedule) {
    @SerializedName("uuid")
    val id: String?
    @SerializedName("enabled")
    val enabled: Boolean?
    @SerializedName("label")
    val label: String?
    @SerializedName("params")
    val params: Params
    @SerializedName("schedule_options")
    val scheduleOptions : ScheduleOptions
    @SerializedName("created_at")
    var createdAt: Long? = null
    @SerializedName("updated_at")
    var updatedAt: Long? = null
    @SerializedName("next_execution_at")
    val nextExecutionTime: Long?
    @SerializedName("tags")
    val tags: List<String>

    init {
        // The id is sent as its dashed string form, or null when the schedule has none.
        id = schedule.id?.toStringWithDashes()
        enabled = schedule.isEnabled
        label = schedule.label
        params = Params(schedule.duration, Operation.toSelectorString(schedule.operation), schedule.selectorID, schedule.brightness, schedule.color, schedule.powerFromOperation, schedule.infrared)
        val recurrence = Recurrence(schedule.days)
        // A SolarEvent is built only when event, latitude, longitude and offset are all non-null.
        // For example, an event with coordinates but no offset sends no solar event.
        val event = schedule.event?.let { solarEvent ->
            schedule.latitude?.let { latitude ->
                schedule.longitude?.let { longitude ->
                    schedule.offset?.let { offset ->
                        SolarEvent(latitude, longitude, offset, solarEvent)
                    }
                }
            }
        }
        scheduleOptions = ScheduleOptions(recurrence, schedule.time, schedule.timeZone, event)
        nextExecutionTime = schedule.nextExecutionTime
        tags = schedule.tags
    }
}
