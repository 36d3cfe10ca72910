/*
 * Renames a group by running UpdateGroupCommand on every reachable member light with the group's
 * id and the new name. Flowable.merge subscribes to all of them at once, so results interleave
 * across lights, and a group with no reachable lights completes at once without emitting.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Group
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.Flowable

class UpdateGroupNameCommand(val group: Group,
                             val name: String,
                             val acknowledge: Boolean = false,
                             val requireResponse: Boolean = true) : ReactiveCommand() {
    override fun create(): Flowable<ObservableResult> {
        val items = group.lights
                .filter { light -> light.reachability.isReachable }
                .map { light ->
                    UpdateGroupCommand(light, group.id, name, acknowledge, requireResponse).create()
                }

        return Flowable.merge(items)
    }
}
