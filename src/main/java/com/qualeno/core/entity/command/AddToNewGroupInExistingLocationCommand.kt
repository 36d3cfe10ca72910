package com.qualeno.core.entity.command

import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable

/**
 * Command to add the specified light to a new group within the specified Location LUID.
 * @param light The light that is to be added to a new group within an existing location.
 * @param groupName The name of the new group.
 * @param locationId The LUID of the existing location the new group will be created in.
 */
class AddToNewGroupInExistingLocationCommand(
        val light: Light,
        val groupName: String?,
        val locationId: LUID,
        val acknowledge: Boolean = false,
        val requireResponse: Boolean = true) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {
        // An unknown locationId throws during create(), before any update is built.
        val location = light.facade.groupManager.getLocation(locationId)
                ?: throw IllegalStateException("The specified Location ID does not exist.")

        // A new LUID on every create() call, so calling create() twice yields two distinct groups.
        val groupLuid = LUID.createUniqueLUID()
        val updateGroupFlowable = UpdateGroupCommand(light, groupLuid, groupName, acknowledge,
                requireResponse).create()
        // The existing location's id and name are reused unchanged; only the group is new.
        val updateLocationFlowable = UpdateLocationCommand(light, locationId, location.name,
                acknowledge,
                requireResponse).create()

        // Merged, so the two updates are not ordered relative to each other.
        return updateGroupFlowable.mergeWith(updateLocationFlowable)
    }

}
