/*
 * Declares what a schedule source must offer: the current schedules, a LUID-to-Entity lookup that
 * accepts a null id and has a nullable result, a load call with no arguments, and paired add and
 * remove calls for ScheduleManager update listeners.
 */
package com.qualeno.core

import com.qualeno.core.entity.Entity
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.scheduling.Schedule
import com.qualeno.core.entity.scheduling.ScheduleManager

/**
 * Schedule access: read schedules, look up an Entity by LUID, load schedules, and register
 * ScheduleManager update listeners.
 */
interface IScheduleClient
{
    val schedules: Collection<Schedule>
    fun getEntity(id: LUID?): Entity?
    fun loadSchedules()
    fun addScheduleUpdateListener(listener: ScheduleManager.OnScheduleUpdatedListener)
    fun removeScheduleUpdateListener(listener: ScheduleManager.OnScheduleUpdatedListener)
}
