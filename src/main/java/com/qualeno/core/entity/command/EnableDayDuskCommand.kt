/*
 * Saves day-and-dusk schedules for one entity through the client. A fresh DayDuskData has every
 * segment's target set to this entity, and the segments are converted to schedules. Saving those
 * schedules is the whole command. create exposes the Completable as a Flowable, which only
 * completes or errors and emits no ObservableResult.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.Client
import com.qualeno.core.entity.Entity
import com.qualeno.core.model.daydusk.DayDuskData
import com.qualeno.core.model.daydusk.ScheduleSegmentConvertor
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.Completable
import io.reactivex.Flowable

class EnableDayDuskCommand(val client: Client, val target: Entity) : ReactiveCommand() {

    private fun updateLight(): Completable {
        val dayDuskSegments = DayDuskData().apply {
            allSegments.forEach { it.target = target }
        }
        val schedules = ScheduleSegmentConvertor().convertSegments(dayDuskSegments)
        return client.saveDayDuskSchedules(schedules)
    }

    fun createCompletable(): Completable {
        return updateLight()
    }

    override fun create(): Flowable<ObservableResult> = createCompletable().toFlowable()

}
