/*
 * Sorts lights either into cloud user locations and their groups, or into the current network with
 * its guest group and its combined unconfigured group. updateDeviceGroupAndLocation classifies a
 * light, strips it from collections of the other kind, adds it where it belongs, refreshes names
 * and prunes empty groups and locations. User locations live in a copy-on-write list, while the
 * current network is held apart and appended whenever getLocations builds a list. Listeners are
 * told when user locations are added or removed, and setUpCurrentNetwork announces the current
 * network itself.
 */
package com.qualeno.core.entity

import com.qualeno.core.Client
import com.qualeno.core.cloud.ICloudServices
import com.qualeno.core.entity.GroupManager.DeviceType.*
import com.qualeno.core.util.Log
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

class GroupManager(private val cloudServices: ICloudServices,
                   private val deviceManager: IDeviceStorage,
                   aggregateListener: AggregateListener) : IGroupManager {
    /**
     * Plain unsynchronized list; the aggregate listener passed to the constructor is always its
     * first entry.
     */
    private val listeners: MutableList<Client.LocationUpdateListener> = ArrayList()
    /**
     * Holds only user locations; the current network is never stored here, so lookups check it
     * separately.
     */
    private val mLocations = CopyOnWriteArrayList<Location>()
    val currentNetwork: CurrentNetwork

    init {
            listeners.add(aggregateListener)
        // Created after the listener list exists and handed this manager while construction is
        // still running.
        currentNetwork = CurrentNetwork(this)
    }

    fun addLocationUpdateListener(listener: Client.LocationUpdateListener) {
        listeners.add(listener)
    }

    fun removeLocationUpdateListener(listener: Client.LocationUpdateListener) {
        listeners.remove(listener)
    }

    override fun getLocationByName(name: String): Location? {
            // A name equal to the current network's name always resolves to the current network,
            // even if a user location shares that name.
            return if (name != currentNetwork.name) {
                mLocations.firstOrNull { it.name == name }
            } else {
                currentNetwork
        }
    }

    override fun getLocation(luid: LUID?): Location? {
        if (luid == null) return null

            return if (luid != currentNetwork.id) {
                mLocations.firstOrNull { it.id == luid }
            } else {
                currentNetwork
        }
    }

    fun getCloudLocations(): List<Location> {
        // getLocations appends the current network, so it is filtered out again here.
        return getLocations().filter { it !is CurrentNetwork }
    }

    fun getGroup(luid: LUID?, groupID: LUID): Group? {
            // With no location id, every location is searched by group id alone.
            return if (luid == null) {
            getGroup(groupID)
        } else {
            getLocation(luid)?.getGroup(groupID)
        }
    }

    fun getGroups(luid: LUID?): List<Group>? {
            return getLocation(luid)?.groups
    }

    fun getGroups(): List<Group> {
        val list = ArrayList<Group>()
        getLocations().forEach { list.addAll(it.getGroups()) }
        return list
    }

    override fun getGroup(groupID: LUID): Group? {
            // getLocations lists user locations before the current network, so a group id present
            // in both resolves to the user location's group.
            val groups = getLocations().filter { it.getGroup(groupID) != null }

        return groups.elementAtOrNull(0)?.getGroup(groupID) ?: currentNetwork.getGroup(groupID)
    }

    fun setUpCurrentNetwork() {
        for (listener in listeners) {
            listener.onLocationWasAdded(currentNetwork)
        }

        currentNetwork.setUpSpecialCaseGroups()
    }

    private fun addLightToGroupAndLocation(light: Light) {
        //Managing Groups and Locations present on cloud
        val locationID = light.locationId
        var location = getLocation(locationID)

        // A light in the default location never gets a user location, so it ends up in no location
        // and no group here.
        if (location == null && light.locationId != LUID.DEFAULT_LOCATION_ID) {
            location = Location(cloudServices.accountId, locationID, light.locationName, true)
            addUserLocation(location)
        }

        val groupID = light.groupID
        var group: Group? = null

        if (location != null) {
            group = location.getGroup(groupID)

            // Likewise a default group id never creates a group; the light then joins only the
            // location.
            if (group == null && light.groupID != LUID.DEFAULT_GROUP_ID) {
                group = Group(groupID, light.groupName, getLocation(locationID))
                location.addGroupInternal(group)
            }
        }

        // Iterates a copy and drops the light from every other user group and location, so among
        // user locations it stays only in the target ones.
        for (iLocation in ArrayList(mLocations)) {
            if (iLocation != null) {
                for (iGroup in iLocation.getGroups()) {
                    if (iGroup != null && iGroup.getLights().contains(light) && iGroup != group) {
                        iGroup.getLights().removeLightInternal(light)
                    }
                }
                if (iLocation.getLights().contains(light) && iLocation != location) {
                    iLocation.getLights().removeLightInternal(light)
                }
            }
        }

        location?.lights?.addLightInternal(light)

        group?.lights?.addLightInternal(light)
    }

    private fun addLightToGroupInCurrentNetwork(light: Light) {
        val groupID = light.groupID
        var group: Group? = currentNetwork.getGroup(groupID)

        if (group == null) {
            // getLocation maps the current network's id back to currentNetwork, so the new group's
            // location is the current network.
            group = Group(groupID, light.groupName, getLocation(currentNetwork.id))
            currentNetwork.addGroupInternal(group)
        }

        for (iGroup in currentNetwork.getGroups()) {
            if (iGroup.getLights().contains(light) && iGroup != group) {
                iGroup.getLights().removeLightInternal(light)
            }
        }

        currentNetwork.getLights().addLightInternal(light)

        group.lights.addLightInternal(light)
    }

    private fun addLightToLegacyUnconfiguredCombinedGroup(light: Light) {
        //Adding the light to the current network and its combined unconfigured group.
        var unconfigured: Group? = currentNetwork.unconfiguredLights

        // The shared unconfigured group object is reused and attached only when missing; the !!
        // throws if the current network has none.
        if (currentNetwork.getGroup(unconfigured!!.id) == null) {
            currentNetwork.addGroupInternal(unconfigured)
        }

        currentNetwork.lights.addLightInternal(light)

        unconfigured.lights.addLightInternal(light)
    }

    private fun addLightToGuestGroup(light: Light) {
        //Adding the light to the guest group of the current network.
        var local: Group? = currentNetwork.guestGroup

        if (currentNetwork.getGroup(local!!.id) == null) {
            currentNetwork.addGroupInternal(local)
        }

        // Unlike the other add helpers, this one does not add the light to currentNetwork.lights.
        local.lights.addLightInternal(light)
    }

    private fun removeLightFromGuestGroup(light: Light) {
        val local = currentNetwork.guestGroup
        local!!.lights.removeLightInternal(light)
    }


    private fun removeLightFromCombinedGroup(light: Light) {
        val unconfigured = currentNetwork.unconfiguredLights
        unconfigured!!.lights.removeLightInternal(light)
    }

    private fun removeFromCurrentNetwork(light: Light) {
        for (group in currentNetwork.getGroups()) {
            group.getLights().removeLightInternal(light)
        }
        currentNetwork.getLights().removeLightInternal(light)
    }

    private fun removeFromUserLocations(light: Light) {
        for (iLocation in mLocations) {
            for (iGroup in iLocation.getGroups()) {
                iGroup.getLights().removeLightInternal(light)
            }
            iLocation.getLights().removeLightInternal(light)
        }
    }

    /**
     * Groups with no lights are dropped from every location, including the current network, then
     * user locations with neither groups nor lights are removed and listeners are told; the
     * current network itself is never removed.
     */
    fun removeEmptyGroupsAndLocations() {
        //Goes over the locations
        for (iLocation in getLocations()) {
            val notEmptyGroups = ArrayList(iLocation.getGroups())
            //Goes over the groups of this location
            for (group in notEmptyGroups.filter { it == null || it.lights.isEmpty() }) {
                iLocation.removeGroupInternal(group)
            }
        }
        // goes over the User defined Locations
        for (location in ArrayList(mLocations).filter { it == null || it.groups.isEmpty() && it!!.lights.isEmpty() }) {
            removeUserLocation(location)
        }
    }

    private fun updateGroupLocationNames(light: Light) {
        getLocation(light.locationId)?.let {
            // Default location and group keep their names; the light's timestamps are passed along
            // with each new name.
            if (it.id != LUID.DEFAULT_LOCATION_ID) {
                it.setNameInternal(light.locationName, light.locationNameTimestamp)
            }
        }
        getGroup(light.groupID)?.let {
            if (it.id != LUID.DEFAULT_GROUP_ID) {
                it.setNameInternal(light.groupName, light.groupNameTimestamp)
            }
        }
    }

    /**
     * Each branch first strips the light from the collections it no longer belongs to and only
     * then adds it, so it never sits in both user locations and the current network. UNCONFIGURED
     * and LEGACY do the same steps; VIRTUAL falls to else and, like UNKNOWN, is removed from
     * everything.
     */
    private fun updateDeviceLocationMembership(light: Light, type: DeviceType) {
        when (type) {
            USER -> {
                //remove the device from the current network collections.
                removeFromCurrentNetwork(light)
                removeLightFromGuestGroup(light)
                addLightToGroupAndLocation(light)
            }

            LOCAL -> {
                removeFromUserLocations(light)
                removeLightFromCombinedGroup(light)
                // A LOCAL light stays in the guest group as well as its own named group in the
                // current network.
                addLightToGuestGroup(light)
                addLightToGroupInCurrentNetwork(light)
            }

            UNCONFIGURED -> {
                removeFromUserLocations(light)
                removeFromCurrentNetwork(light)
                addLightToGuestGroup(light)
                addLightToLegacyUnconfiguredCombinedGroup(light)
            }

            LEGACY -> {
                removeFromUserLocations(light)
                removeFromCurrentNetwork(light)
                addLightToGuestGroup(light)
                addLightToLegacyUnconfiguredCombinedGroup(light)
            }

            DeviceType.UNKNOWN -> {
                removeFromUserLocations(light)
                removeFromCurrentNetwork(light)
                removeLightFromGuestGroup(light)
            }

            else -> {
                removeFromUserLocations(light)
                removeFromCurrentNetwork(light)
                removeLightFromGuestGroup(light)
            }
        }
    }

    internal fun updateDeviceGroupAndLocation(light: Light?) {
        val thread = Thread.currentThread()
        // Only logs; the update still runs on any thread.
        if (thread.name != "main") {
            Log.d("updateDeviceGroupAndLocation is called from workerthread")
        }
        if (light != null) {
            // Order decides the type: virtual bulbs first, then user-owned lights, where an owned
            // light in the default location counts as UNCONFIGURED. A light with some other owner
            // is LOCAL; an unowned light without V2 grouping is LEGACY, otherwise UNCONFIGURED.
            // UNKNOWN is never chosen here.
            val type = when {
                Light.isVirtualBulb(light) -> VIRTUAL
                light.isOwnedByUser() -> if (light.locationId == LUID.DEFAULT_LOCATION_ID) UNCONFIGURED else USER
                light.hasAnOwner -> LOCAL
                !light.hasSupport(DeviceCapabilities.FEATURE_V2_GROUPING) -> LEGACY
                else -> UNCONFIGURED
            }

            updateDeviceLocationMembership(light, type)
            updateGroupLocationNames(light)
            // Pruning runs after every single light, so a group emptied by the move disappears at
            // once.
            removeEmptyGroupsAndLocations()
        }
    }

    fun refreshUser() {
        // Throws if the device storage returns no list at all.
        deviceManager.allLights!!.forEach {
            updateDeviceGroupAndLocation(it)
        }
    }

    fun getLocations(): ArrayList<Location> {
        // One extra slot for the current network; a fresh list is built on each call, so callers
        // may change it freely.
        val list = ArrayList<Location>(mLocations.size + 1)
        list.addAll(mLocations)
        list.add(currentNetwork)
        return list
    }

    private fun removeUserLocation(location: Location) {
        mLocations.remove(location)

        // notify the listeners
        for (listener in listeners) {
            listener.onLocationWasRemoved(location)
            }
            }

    private fun addUserLocation(location: Location) {
        // Adding a location already present does nothing and notifies no one.
        if (!mLocations.contains(location)) {
            mLocations.add(location)

            for (listener in listeners) {
                listener.onLocationWasAdded(location)
                }
    }
    }

    fun isOwnedByUser(location: Location): Boolean {
                // With no account id, no location counts as owned.
                return cloudServices.accountId != null && cloudServices.accountId == location.ownerAccountID
            }


    enum class DeviceType {
        USER,
        LOCAL,
        UNCONFIGURED,
        LEGACY,
        UNKNOWN,
        VIRTUAL
    }
}
