package com.qualeno.core.entity.command

import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.util.Log

import io.reactivex.Flowable

/**
 * Command to add the specified light to a new group and new location identified by the specified
 * names. Fails if a location with the specified name already exists.
 * @param light The light that is to be added to a new group within a new location.
 * @param newGroupName The name of the new group.
 * @param newLocationName The name of the new location.
 */
class AddToNewGroupInNewLocation(
        val light: Light,
        /**
         * The name of the group to create with the specified light in.
         */
        val newGroupName: String,
        /**
         * The name of the location to associate with this group.
         */
        val newLocationName: String,
        val acknowledge: Boolean = false,
        val requireResponse: Boolean = true) : ReactiveCommand() {

    override fun create(): Flowable<ObservableResult> {

        // Fresh LUIDs on every create() call, so each call targets a distinct group and location.
        val locationId = LUID.createUniqueLUID()
        val groupId = LUID.createUniqueLUID()

        // Only the location name is checked for duplicates; a repeated group name is accepted. The
        // throw happens during create(), before any message is built.
        if (light.facade.groupManager.getLocationByName(newLocationName) != null) {
            throw IllegalStateException("The specified Location Name already exists.")
        }

        Log.i("Sending Messages To Add %s to %s in %s", light.id, groupId, locationId)

        val updateGroupFlowable = UpdateGroupCommand(light, groupId, newGroupName, acknowledge,
                requireResponse).create()
        val updateLocationFlowable = UpdateLocationCommand(light, locationId, newLocationName,
                acknowledge,
                requireResponse).create()

        // The group and location updates are merged and not ordered relative to each other.
        return updateGroupFlowable.mergeWith(updateLocationFlowable)
    }

}
