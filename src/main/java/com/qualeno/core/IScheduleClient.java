package com.qualeno.core;

import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.entity.scheduling.ScheduleManager;

import java.util.Collection;

/**
 * Schedule access: read schedules, look up an Entity by LUID, load schedules, and register
 * ScheduleManager update listeners.
 */
public interface IScheduleClient
{
    Collection<Schedule> getSchedules();
    Entity getEntity(LUID id);
    void loadSchedules();
    void addScheduleUpdateListener(ScheduleManager.OnScheduleUpdatedListener listener);
    void removeScheduleUpdateListener(ScheduleManager.OnScheduleUpdatedListener listener);
}
