/*
 * Contract for registering schedule-update listeners and reading the day-dusk schedules, as
 * implemented by ScheduleManager.
 */
package com.qualeno.core.entity.scheduling;

import java.util.Collection;

public interface IScheduleManager {
    void addListener(ScheduleManager.OnScheduleUpdatedListener listener);

    void removeListener(ScheduleManager.OnScheduleUpdatedListener listener);

    Collection<Schedule> getDayDuskSchedules();
}
