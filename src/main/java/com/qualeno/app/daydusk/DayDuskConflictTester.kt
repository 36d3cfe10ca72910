/*
 * Finds day/dusk schedules that clash with a light, group or location and asks the user, through a
 * dialog wrapped in a Single, which side to keep. The lookups filter client.dayDuskSchedules by
 * target LUID and enabled state. Choosing either side deletes the tagged schedules behind the
 * losing selectors and then reloads schedules from the client. The dialog is built and shown when
 * the Single is subscribed, so subscription must happen on the UI thread.
 */
package com.qualeno.app.daydusk

import android.app.AlertDialog
import android.content.Context

import com.qualeno.core.Client
import com.qualeno.core.entity.Entity
import com.qualeno.core.entity.Group
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.Location
import com.qualeno.core.entity.scheduling.Schedule
import com.qualeno.core.util.Log
import com.qualeno.lifx.R

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

class DayDuskConflictTester(val context: Context, val client: Client) {

    /**
     * Returns empty unless the light has at least one enabled schedule. Otherwise it returns ids
     * of every schedule targeting any of entityIds, enabled or not, with one entry per match, so
     * repeated ids in entityIds repeat results.
     */
    fun findConflictingScheduleIds(lightId: LUID, entityIds: List<LUID>): List<String> {
        //find schedules for target
        val targetSchedules = findSchedulesForTarget(lightId, client.dayDuskSchedules, true)
        return if (targetSchedules.isEmpty()) {
            listOf()
        } else {
            entityIds
                    .flatMap {
                        findSchedulesForTarget(it, client.dayDuskSchedules).let {
                            if (it.isNotEmpty()) {
                                it.map { it.id.toString() }
                            } else {
                                listOf()
                            }
                        }
                    }
        }
    }

    /**
     * Checks only enabled schedules, and only on the related LUIDs, because collectRelatedLuids
     * never adds the entity's own id.
     */
    fun findConflictingScheduleIdsFor(entity: Entity): List<String> {
        return collectRelatedLuids(entity).flatMap { descendantLUID ->
            findSchedulesForTarget(descendantLUID, client.dayDuskSchedules, true).map { it.id.toString() }
        }
    }

    fun confirmConflicts(entity: Entity, conflictingSchedules: List<String>): Single<Boolean> {
        return showDayDuskConflictDialog(client, entity, conflictingSchedules)
    }

    /**
     * A light contributes its group and, if set, its location. A group contributes its lights and
     * its location. A location contributes its groups and all their lights. Any other Entity
     * subtype yields an empty list.
     */
    private fun collectRelatedLuids(entity: Entity): List<LUID> {
        val allDescendantLUIDs: MutableList<LUID> = mutableListOf()
        when (entity) {
            is Light -> {
                allDescendantLUIDs.add(entity.groupID)
                entity.locationId?.let { allDescendantLUIDs.add(it) }
            }
            is Group -> {
                entity.lights.forEach { allDescendantLUIDs.add(it.id) }
                allDescendantLUIDs.add(entity.location.id)
            }
            is Location -> {
                entity.groups.forEach { group ->
                    group.lights.forEach { allDescendantLUIDs.add(it.id) }
                    allDescendantLUIDs.add(group.id)
                }
            }
        }
        return allDescendantLUIDs
    }

    /**
     * @param schedulesToOverride - ids of existing schedules which conflict with `entity`.
     *   choosing the override option causes the schedules in this set to be deleted.
     *
     * @return a Single<Boolean> which emits `true` when the override option is chosen,
     *   `false` when the existing option is chosen or the dialog is cancelled
     */
    fun showDayDuskConflictDialog(client: Client, entity: Entity, schedulesToOverride: List<String>): Single<Boolean> {

        // The override button deletes by the selectors of schedulesToOverride. The existing button
        // instead deletes by the selectors of every schedule targeting the entity itself, whether
        // enabled or not. Both delete before emitting.
        return Single.create { subscriber: SingleEmitter<Boolean> ->
            val ad = AlertDialog.Builder(context)
                    .setOnCancelListener { subscriber.onSuccess(false) }
                    .setTitle(R.string.daydusk_conflict_title)
                    .setMessage(context.getString(R.string.daydusk_conflict_description, entity.name))
                    .setPositiveButton(context.getString(R.string.daydusk_conflict_prefix) + " " + entity.name) { _, _ ->
                        deleteScheduelesForConflictingSelectors(client, findConflictingSelectors(schedulesToOverride, client))
                        subscriber.onSuccess(true)
                    }
                    .setNegativeButton(context.getString(R.string.daydusk_conflict_existing)) { _, _ ->
                        deleteScheduelesForConflictingSelectors(client, findConflictingSelectors(findSchedulesForTarget(entity.id, client.dayDuskSchedules).map { it.id.toString() }, client))
                        subscriber.onSuccess(false)
                    }.create()

            // Disposing the subscription dismisses the dialog, so a dialog left on screen cannot
            // later emit to a disposed subscriber.
            subscriber.setCancellable { ad.dismiss() }
            ad.show()
        }
    }

    private fun findConflictingSelectors(list: List<String>, client: Client): List<String> {
        // Collapses schedules to distinct non-null selector ids, because deletion works per
        // selector. E.g. three matching schedules sharing selector "a" plus one with no selector
        // give ["a"]. Ids that match no loaded schedule are dropped.
        return filterSchedulesByIds(list.map(::LUID), client.dayDuskSchedules).mapNotNull { it.selectorID }.toSet().toList()
    }

    private fun deleteScheduelesForConflictingSelectors(client: Client, list: List<String>) {
        Log.w("Going to delete " + list.size + " schedules")
        // Deletion is scoped to the "daydusk" tag, and schedules reload only after it completes.
        // If the client returns null, nothing is subscribed, so no request or reload happens.
        client.deleteTaggedSchedules(listOf("daydusk"), list)?.subscribe(Action  {
            client.loadSchedulesReactive()?.subscribe({ }, { Log.w("Could not reload schedules: " + it.message) })
        }, Consumer<Throwable> { Log.w("Could not delete schedules: " + it.message) })
    }

    private fun findSchedulesForTarget(luid: LUID,
                                       collection: Collection<Schedule>,
                                       enabledOnly: Boolean = false): List<Schedule> {
        // With enabledOnly false the target match alone decides.
        return collection.filter { (it.target == luid) && (!enabledOnly || it.isEnabled) }
    }

    private fun filterSchedulesByIds(ids: List<LUID>, collection: Collection<Schedule>): List<Schedule> {
        return collection.filter { ids.contains(it.id) }
    }
}
