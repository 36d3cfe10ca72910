/*
 * Schedule manager stub: it reports no day/dusk schedules and ignores added and removed listeners,
 * so no listener is ever notified from here.
 */
package com.qualeno.core

import com.qualeno.core.entity.scheduling.IScheduleManager
import com.qualeno.core.entity.scheduling.Schedule
import com.qualeno.core.entity.scheduling.ScheduleManager

class TestScheduleManager : IScheduleManager {
    override fun getDayDuskSchedules(): Collection<Schedule> {
        return listOf()
    }

    override fun addListener(listener: ScheduleManager.OnScheduleUpdatedListener) {
    }

    override fun removeListener(listener: ScheduleManager.OnScheduleUpdatedListener) {
    }
}
