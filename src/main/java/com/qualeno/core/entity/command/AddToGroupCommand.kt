/*
 * Adds a light to an existing group by looking up the group and its location, then sending group
 * and location updates that reuse their stored ids and names.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable

/**
 * Command to add the specified light to an existing group.
 */
class AddToGroupCommand(
        val light: Light,
        val groupId: LUID,
        val acknowledge: Boolean = false,
        val requireResponse: Boolean = true) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        // Both lookups run inside create(), so a missing group or location throws before any
        // flowable exists.
        val group = light.facade.groupManager.getGroup(groupId)
                ?: throw IllegalStateException("The specified Group ID does not exist.")
        val location = group.location
                ?: throw IllegalStateException("The Location for this Group does not exist.")

        val updateGroupFlowable = UpdateGroupCommand(light, group.id, group.name, acknowledge,
                requireResponse).create()
        val updateLocationFlowable = UpdateLocationCommand(light, location.id, location.name,
                acknowledge,
                requireResponse).create()

        // mergeWith subscribes to both at once, so the two updates have no fixed order.
        return updateGroupFlowable.mergeWith(updateLocationFlowable)
    }

}
