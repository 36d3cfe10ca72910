/*
 * Keeps the device registry: every ReactiveLight is tracked by serial number, and those that
 * report themselves complete are promoted into allLights and placed into groups and locations
 * through groupManager. Devices enter through createDevice or addDevice, which register this
 * object as their listener so onPropertyChanged can promote them once complete and regroup them
 * when ownership, group or location fields change. removeLight takes a light out of allLights,
 * every location and group, the guest group and the unconfigured list, then detaches the device
 * and parks it in deviceCache so a later createDevice for the same serial reuses it. The registry
 * can also be serialised with Gson as cloud device records for the cloud configuration store.
 */
package com.qualeno.core.entity

import com.google.gson.Gson
import com.qualeno.core.cloud.CloudDeviceColor
import com.qualeno.core.cloud.CloudDeviceInfo
import com.qualeno.core.cloud.CloudDeviceState
import com.qualeno.core.cloud.CloudFirmware
import com.qualeno.core.cloud.CloudFirmwareCollection
import com.qualeno.core.cloud.CloudGroup
import com.qualeno.core.cloud.CloudProductInfo
import com.qualeno.core.cloud.CloudZone
import com.qualeno.core.cloud.CloudZones
import com.qualeno.core.cloud.ICloudServices
import com.qualeno.core.transport.rx.ReactiveLight
import com.qualeno.core.transport.rx.ReactiveTransportManager
import com.qualeno.core.transport.rx.SourcedMessage
import com.qualeno.core.util.Base64
import io.reactivex.Scheduler
import io.reactivex.flowables.GroupedFlowable
import java.net.UnknownHostException

class DeviceStorage(private val cloudServices: ICloudServices,
                    val aggregateListener: AggregateListener) : IDeviceStorage, Light.LightListener {

    override val groupManager = GroupManager(cloudServices, this, aggregateListener)

    //map of serial numbers to associated devices
    private val reactiveLights = mutableMapOf<String, ReactiveLight>()

    /**
     * Holds only promoted devices, those that were complete when added or that later reported
     * is_complete; incomplete devices live only in reactiveLights.
     */
    override val allLights = LightCollection()

    override fun getLight(stringId: String): Light? = getLight(LUID(stringId))
    override fun getLight(id: LUID): Light? {
        return allLights[id]
    }

    /**
     * Does nothing unless the id is in allLights, so a device that never became complete is left
     * to removeDevice.
     */
    override fun removeLight(id: LUID) {
        getLight(id)?.let {
            allLights.removeLightInternal(it)
            // Lights leave each group before the location itself, and emptied groups are pruned
            // per location before groupManager prunes empty groups and locations overall.
            groupManager.getLocations().forEach { location ->
                location.groups.forEach { group ->
                    group.lights.removeLightInternal(it)
                }
                location.lights.removeLightInternal(it)
                location.removeEmptyGroups()
            }

            groupManager.removeEmptyGroupsAndLocations()
            groupManager.currentNetwork.guestGroup.lights.removeLightInternal(it)
            groupManager.currentNetwork.unconfiguredLights.lights.removeLightInternal(it)

            // The device is detached and moved into deviceCache only after every collection has
            // dropped it.
            removeDevice(id)

            aggregateListener.onLightRemoved(null, it)
        }
    }

    override fun removeAllNonUserDevices() {
        val unownedLights = mutableListOf<Light>()
        // Iterates over a copy and removes in a second pass because removeLight mutates allLights.
        ArrayList(allLights).forEach {
            if (!it.isOwnedByUser()) {
                unownedLights.add(it)
            }
        }
        unownedLights.forEach {
            removeLight(it.id)
        }
    }

    fun promoteDeviceToLight(light: Light) {
        // Guards against duplicates, so a repeated promotion does not fire onLightAdded twice.
        if (allLights[light.id] == null) {
            allLights.addLightInternal(light)
            groupManager.updateDeviceGroupAndLocation(light)
            aggregateListener.onLightAdded(null, light)
        }
    }

    override fun getLightEntity(luid: LUID?): LightEntity? {
        if (luid == null) {
            return null
        }

        // Lookup order is light, then group, then location, so an id present in more than one
        // collection resolves to the light first.
        var entity: LightEntity? = getLight(luid)
        if (entity != null) {
            return entity
        }

        entity = groupManager.getGroup(null, luid)
        if (entity != null) {
            return entity
        }

        entity = groupManager.getLocation(luid)
        return entity
    }

    override fun getLightEntity(locationId: LUID, entityId: LUID): LightEntity? {
        // An unknown location falls back to the location-less search; a known location limits the
        // search to its own groups and lights.
        val loc = groupManager.getLocation(locationId) ?: return getLightEntity(entityId)

        // Passing the location id as the entity id returns the location itself.
        if (locationId == entityId) {
            return loc
        }

        loc.getGroup(entityId)?.let { grp ->
            return grp
        }

        loc.getLight(entityId)?.let { lt ->
            return lt
        }

        return null
    }

    //region Cloud Emulation

    /**
     * Devices removed from storage, kept so they can be reused when they are seen again
     */
    private val deviceCache = mutableMapOf<String, ReactiveLight>()
    /**
     * Cloud device records keyed by serial number; when removeDevice drops an entry here, the
     * whole user device list is persisted again.
     */
    var cachedDeviceState: MutableMap<String, CloudDeviceInfo>? = null

    /**
     * Builds cloud device records for the devices in this map that are owned by the user,
     * belong to a non-default group and location, and are complete.
     * @return the cloud device records of those devices
     */
    fun Map<String, ReactiveLight>.toCloudDeviceInfos(): List<CloudDeviceInfo> {
        val user_devices = ArrayList<CloudDeviceInfo>()

        // Devices not owned by the user, still in the default group or location, or incomplete
        // produce no cloud record.
        val userDeviceMap = filter {
                    val device = it.value
                    device.isOwnedByUser() && device.groupID != LUID.DEFAULT_GROUP_ID && device.locationId != LUID.DEFAULT_LOCATION_ID && device.isComplete
                }

        userDeviceMap.forEach {
            val light = it.value

            val user_device = CloudDeviceInfo()

            user_device.luid = "Unknown"
            user_device.serialNumber = light.id.serialNumber

            user_device.brokerHost = "v2.broker.example"
            // The UDP address is encoded only when the device is reachable over LAN and has an
            // address; otherwise the field stays unset.
            if (light.reachability.isReachableViaLAN && light.udpAddress != null) {
                user_device.udpAddress = Base64.encode(light.udpAddress!!.address)
            }

            user_device.registeredAt = 0L

            val state = CloudDeviceState()

            // Falls back to the display serial when the device has no name.
            state.label = light.name ?: light.id.displaySerial
            state.brightness = light.color.brightness
            state.mConnected = light.reachability.isReachable

            val color = CloudDeviceColor()
            color.hue = light.color.hue
            color.saturation = light.color.saturation
            color.kelvin = light.color.kelvin

            state.color = color

            state.power = light.powerState.toCloudString()

            val group = CloudGroup()
            // Missing group, location or owner ids become NULL_CLOUD_LUID, and missing names
            // become empty strings.
            group.luid = light.groupID.toStringWithDashes() ?: ReactiveTransportManager.NULL_CLOUD_LUID
            group.name = light.groupName ?: ""
            group.updatedAt = light.groupNameTimestamp
            state.group = group

            val location = CloudGroup()
            location.luid = light.locationId?.toStringWithDashes() ?: ReactiveTransportManager.NULL_CLOUD_LUID
            location.name = light.locationName ?: ""
            location.updatedAt = light.locationNameTimestamp
            state.location = location

            val owner = CloudGroup()
            owner.luid = light.ownerAccountId?.toStringWithDashes() ?: ReactiveTransportManager.NULL_CLOUD_LUID
            owner.name = ""
            owner.updatedAt = 0

            state.owner = owner

            val firmwareCollection = CloudFirmwareCollection()

            val host = CloudFirmware()
            host.version = light.hostFirmwareVersion?.toString(false) ?: "0.0"
            // The build timestamp is divided by 10^9, so 1,600,000,000,000,000,000 becomes
            // 1,600,000,000; a missing firmware version gives version 0.0 and build time 0.
            host.buildTime = (light.hostFirmwareVersion?.buildTimestamp ?: 0L) / 1000000000
            host.installTime = 0L
            firmwareCollection.host = host

            val wifi = CloudFirmware()
            wifi.version = light.wifiFirmwareVersion?.toString(false) ?: "0.0"
            wifi.buildTime = (light.wifiFirmwareVersion?.buildTimestamp ?: 0L) / 1000000000
            wifi.installTime = 0L
            firmwareCollection.wifi = wifi

            state.firmware = firmwareCollection

            // Zones are emitted only for multizone devices, and the index is shifted so the first
            // colour becomes zone 1 and the second zone 2.
            if(light.hasMultiZones){
                val zones = CloudZones()
                zones.count =  light.lightZones.count.toInt()
                zones.zones = light.lightZones.colors
                        .mapIndexed{
                            index, lightColor ->
                            val zone = CloudZone()
                            zone.hue = lightColor.hue
                            zone.saturation = lightColor.saturation
                            zone.brightness = lightColor.brightness
                            zone.kelvin = lightColor.kelvin.toFloat()
                            zone.zone = index + 1
                            zone
                        }
                state.zones = zones
            }


            state.lastSeenAt = light.lastSeenAt

            val product = CloudProductInfo()
            product.productID = light.productId
            product.vendorID = light.vendorId

            state.productInfo = product

            user_device.state = state

            user_devices.add(user_device)
        }
        return user_devices
    }

    /**
     * Stores the user's device profiles as json in the cloud configuration store,
     * regardless of whether the devices are currently reachable
     */
    fun persistCloudDeviceCache() {
        val json = Gson().toJson(reactiveLights.toCloudDeviceInfos())
        cloudServices.cloudConfigurationStore.storeUserDevices(json)
    }

    fun addDevice(device: ReactiveLight) {
        // A device already known by serial or by id is first put through removeLight, which
        // detaches and caches the old instance only if it had been promoted.
        if (reactiveLights[device.id.serialNumber] != null || allLights[device.id] != null) {
            removeLight(device.id)
        }

        // The listener is attached before the completeness check so that a device that is still
        // incomplete is promoted later by onPropertyChanged.
        device.addListener(this)
        reactiveLights[device.id.serialNumber] = device

        if (device.isComplete) {
            promoteDeviceToLight(device)
        }
    }

    private fun removeDevice(luid: LUID) {
        // The detached device is kept in deviceCache rather than discarded, so createDevice can
        // hand it a new message stream.
        val light = reactiveLights[luid.serialNumber]
        if (light != null) {
            light.removeListener(this)
            light.remove()
            reactiveLights.remove(luid.serialNumber)
            addToDeviceCache(light)
        }

        // The write happens only if the serial was in cachedDeviceState; a null map or an absent
        // serial skips it.
        if (cachedDeviceState?.remove(luid.serialNumber) != null) {
            persistCloudDeviceCache()
        }
    }

    private fun addToDeviceCache(light: ReactiveLight) {
        deviceCache[light.id.serialNumber] = light
    }

    fun removeCloudDevices() {
        // Both calls are needed: removeLight handles only promoted devices, while removeDevice
        // also detaches devices that never became complete, and for promoted ones the second call
        // finds nothing left. A copy is iterated because both calls mutate reactiveLights.
        reactiveLights.values.toList().forEach {
            removeLight(it.id)
            removeDevice(it.id)
        }
    }

    fun removeAllDevices() {
        // Only calls remove on each device; reactiveLights and allLights keep their entries.
        reactiveLights.values.toList().forEach {
            it.remove()
        }
    }

    fun getDevice(luid: LUID?): ReactiveLight? {
        // A null luid looks up a null key, which finds nothing.
        return reactiveLights[luid?.serialNumber]
    }

    override fun dumpDiagnostics(): String {
        val buf = StringBuilder()
        // Lists only devices that are still incomplete, one toString per line; an empty result
        // means every device is complete.
        reactiveLights.toList().forEach {
            if (!it.second.isComplete) {
                buf.append(it.second.toString()).append("\n")
            }
        }

        return buf.toString()
    }

    override fun onPropertyChanged(target: Light, key: String, oldValue: Any?, newValue: Any?, source: PropertySource) {
        // Promotion happens only on a false-to-true change of is_complete. On complete lights, a
        // change to any ownership, group or location field re-runs placement, and changes on
        // incomplete lights are ignored.
        if ("is_complete" == key && true == newValue && false == oldValue) {
            promoteDeviceToLight(target)
        } else if (target.isComplete) {
            if ("account_id" == key ||
                    "group_id" == key ||
                    "location_id" == key ||
                    "group_name" == key ||
                    "group_name_timestamp" == key ||
                    "location_name" == key ||
                    "location_name_timestamp" == key) {
                groupManager.updateDeviceGroupAndLocation(target)
            }
        }
    }

    @Throws(UnknownHostException::class)
    fun createDevice(facade: EntityFacade, targetMessages: GroupedFlowable<String, SourcedMessage>, scheduler: Scheduler, info: CloudDeviceInfo?) : ReactiveLight {
        // The message group key is used as the serial number: deviceCache is checked first, then
        // the live registry, and a new ReactiveLight is built only if both miss.
        var light: ReactiveLight? = deviceCache[targetMessages.key]
        if (light != null) {
            //reuse the previously removed device with the new message stream
            deviceCache.remove(targetMessages.key)
            light.messages = targetMessages

            // Going through addDevice gives the reused device the listener again and promotes it
            // again if it is complete.
            addDevice(light)
        } else {
            light = reactiveLights[targetMessages.key]
            if (light != null) {
                //the device is already known, only its message stream is replaced
                light.messages = targetMessages
            } else {
                light = ReactiveLight(facade, facade.transportManager, targetMessages, scheduler, info)
                addDevice(light)
            }
        }
        return light
    }

    override fun nextCachedCloudDeviceInfos(): String {
        // Serialisation errors come back as the exception's text instead of being thrown.
        return try {
            Gson().toJson(reactiveLights.toCloudDeviceInfos())
        } catch (e: Exception) {
            e.toString()
        }

    }
}
