package com.qualeno.core.entity.scheduling

import com.qualeno.core.cloud.CloudError
import com.qualeno.core.cloud.CloudScheduleService
import com.qualeno.core.cloud.ScheduleItem
import com.qualeno.core.util.Log

import io.reactivex.Completable

/**
 * Completes at once for an empty list, otherwise only when the cloud callback reports no error. A cloud error is passed on as
 * CloudErrorException.
 */
public fun ScheduleManager.updateDayDuskSchedules(schedules: List<Schedule>): Completable {
    return Completable.create { emitter ->
        if (schedules.isNotEmpty()) {
            this.cloudScheduleService.createBulkSchedules(schedules, object: CloudScheduleService.CloudScheduleRequestCallback {
                override fun onCloudScheduleRequestCompleted(items: List<ScheduleItem>?, error: CloudError?) {
                    if (error == null) {
                        emitter.onComplete()
                    } else {
                        emitter.onError(CloudErrorException(error))
                    }
                }
            })
        } else {
            emitter.onComplete()
        }
    }
}

public fun ScheduleManager.loadLatestSchedules(): Completable {
    return Completable.create { emitter ->
        this.cloudScheduleService.getSchedules(object : CloudScheduleService.CloudScheduleRequestCallback {
            override fun onCloudScheduleRequestCompleted(items: List<ScheduleItem>?, error: CloudError?) {
                if (error == null) {
                    // On success the local list is replaced by the valid returned items, and
                    // the listener is told before completion.
                    this@loadLatestSchedules.schedules.clear()
                    this@loadLatestSchedules.addValidSchedules(items)
                    this@loadLatestSchedules.notifyListener()
                    emitter.onComplete()
                } else {
                    emitter.onError(CloudErrorException(error))
                }
            }
        })
    }
}

/**
 * A schedule matches if its selector is listed and it shares a tag, as the cloud matches them. An
 * empty selector list is only logged.
 */
public fun ScheduleManager.removeTaggedSchedules(tags: List<String>, selectors: List<String>): Completable {
    if (selectors.isEmpty()) {
        Log.e("No selectors provided to removeTaggedSchedules call")
    }

    return Completable.create { emitter ->
        // Keep track of the schedules we will delete
        val schedules = mutableListOf<Schedule>()
        // Matches are collected first so they can be put back if the cloud delete fails.
        _dayDuskSchedules.values.forEach { v ->
            if (v.selectorID in selectors && containsAny(tags, v.tags)) {
                schedules.add(v)
            }
        }

        Log.w("About to delete ${schedules.count()} schedules : ${selectors.count()} : ${selectors.toString()}")

        // remove the schedules from the local cache
        schedules.forEach { v ->
            _dayDuskSchedules.remove(v.id)
        }

        // Entries leave the local cache before the request returns. On error they are restored
        // under their own ids.
        cloudScheduleService.deleteTaggedSchedules(tags, selectors, object: CloudScheduleService.CloudScheduleRequestCallback {
            override fun onCloudScheduleRequestCompleted(items: List<ScheduleItem>?, error: CloudError?) {
                if (error != null) {
                    // Add the deleted schedules back into the local cache
                    schedules.forEach {
                        _dayDuskSchedules[it.id] = it
                    }
                    emitter.onError(CloudErrorException(error))
                } else {
                    emitter.onComplete()
                }
            }
        })
    }
}

// Checks if there is at least one common element in the lists
public fun containsAny(firstList: List<String>, secondList: List<String>): Boolean {
    // Returns false when either list is empty. It makes up to size-times-size comparisons.
    for (t in firstList) {
        if (t in secondList) {
            return true
        }
    }

    return false
}
