/*
 * Decides whether day-dusk scheduling is on for a location or group by looking for an enabled
 * schedule that targets its id. The schedules come from the schedule manager reached through the
 * entity's first light.
 */
@file:JvmName("IScheduleManagerKt")

package com.qualeno.core.entity.scheduling

import com.qualeno.core.entity.Group
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Location

/**
 * Gets whether this collection of defined schedules
 * contains an enabled schedule that defines the luid as target
 */
public fun Collection<Schedule>.dayDuskEnabled(luid: LUID?): Boolean {
    return if (luid != null) {
        // Example: if a schedule targets X but is disabled, asking for luid X gives false; a null
        // luid gives false without checking any schedule.
        this.firstOrNull { it.isEnabled && it.target == luid } != null
    } else {
        false
    }
}

/**
 * If there are no lights, or any link in this chain is null, the result is false.
 */
public val Location.dayDuskEnabled: Boolean @JvmName("dayDuskEnabled") get() = lights.firstOrNull()?.facade?.cloudServices?.scheduleManager?.dayDuskSchedules?.dayDuskEnabled(this.id) ?: false
public val Location.dayDuskEnabledOrInherited: Boolean @JvmName("dayDuskEnabledOrInherited") get() = lights.firstOrNull()?.facade?.cloudServices?.scheduleManager?.dayDuskSchedules?.dayDuskEnabled(this.id) ?: false

public val Group.dayDuskEnabled: Boolean @JvmName("dayDuskEnabled") get() = lights.firstOrNull()?.facade?.cloudServices?.scheduleManager?.dayDuskSchedules?.dayDuskEnabled(this.id) ?: false
public val Group.dayDuskEnabledOrInherited: Boolean @JvmName("dayDuskEnabledOrInherited")
    get() {
        val scheduleManager = lights.firstOrNull()?.facade?.cloudServices?.scheduleManager ?: return false
        // The group's own enabled schedule is checked first; otherwise an enabled schedule on its
        // location counts. A null location passes a null id, which gives false.
        if (scheduleManager.dayDuskSchedules.dayDuskEnabled(this.id)) return true
        var parent = this.location
        if (scheduleManager.dayDuskSchedules.dayDuskEnabled(parent?.id)) return true
        return false
    }
