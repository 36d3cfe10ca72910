/*
 * Models one light as a set of observable properties: each delegated property notifies every
 * registered LightListener through dispatchPropertyChanged with its key, old and new value and the
 * current currentPropertyChangeSource. Updates come in through didChangePropertyValueForKey, which
 * records the source first and then assigns the property for the key, so the notification it fires
 * carries that source. Zone colors, tile frame buffers and tile positions are mutated in place by
 * private helpers, which dispatch their own notifications. Capability checks are derived from the
 * vendor, product and firmware fields. Signal bars and completeness are computed from stored
 * values, and sending messages is left to subclasses through send.
 */
package com.qualeno.core.entity

import com.qualeno.core.entity.DeviceCapabilities.FEATURE_LIGHT_COLORS
import com.qualeno.core.entity.DeviceCapabilities.FEATURE_LIGHT_TUNABLE_WHITES
import com.qualeno.core.entity.DeviceCapabilities.FEATURE_RESTRICT_MULTIZONE_EFFECT
import com.qualeno.core.entity.DeviceCapabilities.FEATURE_V2_GROUPING
import com.qualeno.core.entity.DeviceCapabilities.FEATURE_ZONES
import com.qualeno.core.entity.scheduling.dayDuskEnabled
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.sim.DeviceFrameBuffer
import com.qualeno.core.sim.TileUpdate
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.MultiZone
import com.qualeno.core.structle.Protocol
import com.qualeno.core.structle.Tile
import com.qualeno.core.structle.Wan
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.transport.rx.ReactiveLight

import io.reactivex.Single

import kotlin.math.floor
import kotlin.math.log10

/**
 * Light equality and hashing use only id, so two instances with the same LUID count as the same
 * light in sets and maps.
 */
abstract class Light(
        override val id: LUID,
        internal val facade: EntityFacade
) : Device(), LightEntity, LightTarget {

    /**
     * Test-and-clear flag: debounceCloudNeedsChangeNotification returns true once and resets it,
     * so each raise is consumed by a single caller.
     */
    internal var cloudNeedsChangeNotification = false

    /**
     * Consumed the same way by debounceCloudNeedsMultiZoneChangeNotification.
     */
    internal var cloudNeedsMultiZoneChangeNotification = false
    var deviceInfo: com.qualeno.core.structle.Device.StateInfo? = null

    /**
     * Whether the light has been reachable at least once
     */
    var wasEverReachable = false
        /**
         * Only onReachabilityUpdated sets this, and once true it stays true.
         */
        private set

    /**
     * If this bulb should have version information re-queried
     */
    internal var needsUpdatedFirmwareVersion = true
    /**
     * Both version flags start true and are raised together again by invalidateVersion.
     */
    internal var needsUpdatedWifiVersion = true
    companion object {

        const val KEY_NAME = "name"
        const val KEY_COLOR = "color"
        const val KEY_ZONE_COUNT = "zone_count"
        const val KEY_POWER_STATE = "power_state"
        const val KEY_GROUP_ID = "group_id"
        const val KEY_GROUP_NAME = "group_name"
        const val KEY_GROUP_NAME_TIMESTAMP = "group_name_timestamp"
        const val KEY_OWNER_ID = "account_id"
        const val KEY_OWNER_NAME = "account_name"
        const val KEY_OWNER_NAME_TIMESTAMP = "account_name_timestamp"
        const val KEY_LOCATION_ID = "location_id"
        const val KEY_LOCATION_NAME = "location_name"
        const val KEY_LOCATION_NAME_TIMESTAMP = "location_name_timestamp"
        const val KEY_WIFI_SIGNAL_STRENGTH = "wifi_signal_strength"
        const val KEY_GATEWAY_PORT = "gateway_port"
        const val KEY_IS_GATEWAY = "is_gateway"
        const val KEY_VENDOR = "vendor"
        const val KEY_PRODUCT = "product"
        const val KEY_VERSION = "version"
        const val KEY_HOST_FW_VERSION = "host_fw_version"
        const val KEY_WIFI_FW_VERSION = "wifi_fw_version"
        const val KEY_INFRARED_BRIGHTNESS = "infrared_brightness"
        const val KEY_RUNNING_EFFECT_TYPE = "running_effect_type"
        const val KEY_RUNNING_EFFECT_TYPE_TILE = "running_effect_type_tile"
        const val KEY_ZONE_COLOR = "zone_color"
        const val KEY_DEVICE_CHAIN = "device_chain"
        const val KEY_DEVICE_CHAIN_COLORS = "colors_device_chain"
        /**
         * Builds the per-buffer key from the device index and buffer index, e.g. device 2, buffer
         * 0 gives KEY_DEVICE_CHAIN_COLORS followed by "2_0"; setTileDeviceColors and
         * invalidateFrameBuffer dispatch under keys of this shape.
         */
        fun createDeviceChainColorKey(device: Int, index: Int) = KEY_DEVICE_CHAIN_COLORS + device + '_' + index
        const val KEY_WAN_STATUS = "wan_status"
        const val KEY_WAN_AUTH_KEY = "wan_auth_key"
        const val KEY_WAN_HOST = "wan_host"
        const val KEY_INITIAL_DISCOVERY = "initial_discovery"
        const val KEY_REACHABILITY = "reachability"
        const val KEY_IS_COMPLETE = "is_complete"
        const val KEY_CLIENT_EFFECT_RUNNING = "client_effect_running"
        private val WEAR_BULB = LUID.createDeviceLUIDWithDefaultSiteID("000000000000")
        private const val VIRTUAL_BULB_NAME = "Virtual LIFX Bulb"
        /**
         * True when the name equals VIRTUAL_BULB_NAME or the id equals WEAR_BULB; null gives
         * false.
         */
        fun isVirtualBulb(light: Light?): Boolean {
            return light != null && (VIRTUAL_BULB_NAME == light.name || WEAR_BULB == light.id)
        }

        const val EPOCH = 0L
        const val EMPTY_STRING = ""
        const val DEFAULT_COLOR_DURATION = 300L

        const val UNKNOWN_IP = "NO_IP_AVAILABLE"
        const val UNKNOWN_WAN_KEY = "Unknown"
        const val UNKNOWN_WAN_HOST = "Unknown"
        const val UNKNOWN_PORT = -1
    }

    /**
     * True when the light has an owner account assigned
     */
    val hasAnOwner get() = LUID.DEFAULT_USER_ID != ownerAccountId && LUID.NULL != ownerAccountId

    /**
     * @returns true when the light is owned by the currently logged in user
     */
    fun isOwnedByUser(): Boolean = !isVirtualBulb(this)
            && facade.cloudServices.accountId != null
            && facade.cloudServices.accountId == ownerAccountId

    /**
     * Registers the light to the signed-in account with its location, group and name
     * (RegisterLightCommand); the result carries the location and group it got.
     */
    fun register(client: com.qualeno.core.Client, locationId: LUID?, locationName: String, groupId: LUID?, groupName: String?, name: String): PendingResult<LightRegistrationResult> {
        // The returned PendingResult is completed from the command's callbacks; on error the cause
        // is dropped and a FAILED result with null ids is reported.
        val result = PendingResult<LightRegistrationResult>()
        // On success, locationId and groupID are read when the callback runs, not when register is
        // called.
        com.qualeno.core.entity.command.RegisterLightCommand(client, this, locationId, locationName, groupId, groupName, name).createSingle().subscribe(
                { _ -> result.onRequestCompleted(LightRegistrationResult(LightRegistrationResult.ResultType.SUCCESS_DEVICE_ASSOCIATED, this.locationId, groupID)) },
                { _ -> result.onRequestCompleted(LightRegistrationResult(LightRegistrationResult.ResultType.FAILED, null, null)) })
        return result
    }

    /** What registering a light gave (RegisterTask, CustomiseFragment). */
    class LightRegistrationResult(val resultType: ResultType, val locationID: LUID?, val groupID: LUID?) : Result() {
        enum class ResultType { SUCCESS_DEVICE_ASSOCIATED, FAILED }

        /**
         * Has an empty body, so interpreted responses are ignored and the fields passed to the
         * constructor are all it carries.
         */
        override fun set(interpretedResponse: List<Result>) {}
    }

    /**
     * Get color where whites should actually be used if the lightTarget does not have color and rgb should actually be rgb if the device has color.
     *
     * @return get the color the lightTarget should actually be capable of
     */
    val colorWithWhites: HSBKColor get() = if (hasSupport(FEATURE_LIGHT_TUNABLE_WHITES) && !hasSupport(FEATURE_LIGHT_COLORS)) {
        // For white-only devices, hue and saturation are zeroed while brightness and kelvin are
        // kept, e.g. (120, 1.0, 0.5, 3500) becomes (0, 0, 0.5, 3500); devices with color support,
        // or without tunable whites, get color unchanged.
        HSBKColor(0.0f, 0.0f, color.brightness, color.kelvin)
    } else
        color

    /**
     * Both extract colors return the stored color as it is, without the white-only adjustment of
     * colorWithWhites.
     */
    override val colorExtractHue: HSBKColor get() = color

    override val colorExtractKelvin: HSBKColor get() = color

    /**
     * Source of where property change originated
     **/
    internal var currentPropertyChangeSource: PropertySource = PropertySource.NO_VALUE

    private val listeners = ArrayList<LightListener>()

    /**
     * Iterates over a copy under the listeners lock, so a listener may add or remove listeners
     * during its callback without a ConcurrentModificationException; callbacks run while the lock
     * is held.
     */
    private val dispatchPropertyChanged: (String, Any?, Any?) -> Unit = { key, old, new ->
        // Don't allow concurrent modifications to listeners array
        synchronized(listeners) {
            for (listener in listeners.toList()) {
                listener.onPropertyChanged(this@Light, key, old, new, currentPropertyChangeSource)
            }
        }
    }


    /**
     * The delegated properties below all report through dispatchPropertyChanged under their KEY_
     * constant, and their setters are restricted, so outside changes go through
     * didChangePropertyValueForKey.
     */
    var ownerAccountId by ObservableProperty(
            KEY_OWNER_ID, dispatchPropertyChanged, LUID.DEFAULT_USER_ID
    )
        private set

    var locationId by ObservableProperty(
            KEY_LOCATION_ID, dispatchPropertyChanged, LUID.DEFAULT_LOCATION_ID
    )
        private set

    var locationName by ObservableProperty(
            KEY_LOCATION_NAME, dispatchPropertyChanged, "Current Network"
    )
        private set

    var locationNameTimestamp by ObservableProperty(
            KEY_LOCATION_NAME_TIMESTAMP, dispatchPropertyChanged, -1L)
        private set

    var groupID by ObservableProperty(
            KEY_GROUP_ID, dispatchPropertyChanged, LUID.DEFAULT_GROUP_ID
    )
        private set

    var groupName by ObservableProperty(
            KEY_GROUP_NAME, dispatchPropertyChanged, EMPTY_STRING
    )
        private set

    var groupNameTimestamp by ObservableProperty(
            KEY_GROUP_NAME_TIMESTAMP, dispatchPropertyChanged, -1L)
        private set

    final override var name by ObservableProperty<String?>(
            KEY_NAME, dispatchPropertyChanged, null
    )
        private set

    final override var color by ObservableProperty(
            KEY_COLOR, dispatchPropertyChanged, HSBKColor.DEFAULT_COLOR
    )
        private set

    /**
     * Nullable so that didChangePropertyValueForKey can pass through whatever Int the update
     * carries.
     */
    var infraredBrightness by ObservableProperty<Int?>(KEY_INFRARED_BRIGHTNESS, dispatchPropertyChanged, 0)
        private set

    /**
     * Holds the zone count and the colors array that setZoneState mutates in place.
     */
    val lightZones = LightZones()

    /**
     * The equality lambda treats two settings as equal when type, speed, parameter0 and parameter1
     * match; other fields are not compared.
     */
    var multiZoneEffect: MultiZone.EffectSettings? by ObservableProperty<MultiZone.EffectSettings?>(KEY_RUNNING_EFFECT_TYPE, dispatchPropertyChanged, null) { ef1, ef2 ->
        ef1?.type == ef2?.type && ef1?.speed == ef2?.speed && ef1?.parameter?.parameter0 == ef2?.parameter?.parameter0 && ef1?.parameter?.parameter1 == ef2?.parameter?.parameter1
    }

    /**
     * The current effect running on the lights
     *
     * @return the known effect running or null
     */
    var tileEffect: Tile.EffectSettings? by ObservableProperty<Tile.EffectSettings?>(KEY_RUNNING_EFFECT_TYPE_TILE, dispatchPropertyChanged, null) { ef1, ef2 ->
        ef1?.type == ef2?.type && ef1?.speed == ef2?.speed && ef1?.parameter?.parameter0 == ef2?.parameter?.parameter0 && ef1?.parameter?.parameter1 == ef2?.parameter?.parameter1
    }

    /**
     * Chains are equal when they have the same length and every pair matches under equalTo, which
     * ignores orientation.
     */
    private val compareDeviceChains: (List<MultiZoneDevice>, List<MultiZoneDevice>) -> Boolean = { mds1, mds2 ->
        mds1.size == mds2.size && mds1.zip(mds2).all { (device1, device2) -> device1.equalTo(device2) }
    }

    var deviceChain by ObservableProperty(KEY_DEVICE_CHAIN, dispatchPropertyChanged, listOf<MultiZoneDevice>(), compareDeviceChains)
        internal set

    /**
     * Kept parallel to deviceChain: entry i holds the frame buffers of device i.
     * validateDeviceFrameBuffers and setTileDeviceColors resize it.
     */
    var chainFrameBuffers: MutableList<Array<DeviceFrameBuffer>> = mutableListOf()
        private set

    final override var powerState by ObservableProperty(
            KEY_POWER_STATE, dispatchPropertyChanged, PowerState.UNKNOWN
    )
        private set

    var isGateway by ObservableProperty(
            KEY_IS_GATEWAY, dispatchPropertyChanged, false
    )
        private set

    var port by ObservableProperty(
            KEY_GATEWAY_PORT, dispatchPropertyChanged, -1
    )
        private set

    var vendorId by ObservableProperty(KEY_VENDOR, dispatchPropertyChanged, 0L)
        protected set

    var productId by ObservableProperty(KEY_PRODUCT, dispatchPropertyChanged, 0L)
        protected set

    var versionId by ObservableProperty(KEY_VERSION, dispatchPropertyChanged, 0L)
        protected set

    /**
     * Get information on the firmware installed on the light.
     *
     * @return the firmware version
     */
    var hostFirmwareVersion by ObservableProperty<FirmwareVersion?>(KEY_HOST_FW_VERSION, dispatchPropertyChanged, null)
        internal set

    /**
     * Get information on the wifi firmware installed on the light.
     *
     * @return the firmware version
     */
    var wifiFirmwareVersion by ObservableProperty<FirmwareVersion?>(KEY_WIFI_FW_VERSION, dispatchPropertyChanged, null)
        internal set

    var initialDiscovery by ObservableProperty(KEY_INITIAL_DISCOVERY, dispatchPropertyChanged, false)
        protected set

    /**
     * Replaced only through onReachabilityUpdated.
     */
    var reachability by ObservableProperty(KEY_REACHABILITY, dispatchPropertyChanged, Reachability())
        private set

    var wanStatus by ObservableProperty<Wan.Status?>(KEY_WAN_STATUS, dispatchPropertyChanged, null)
        private set

    var wanKey by ObservableProperty(KEY_WAN_AUTH_KEY, dispatchPropertyChanged, UNKNOWN_WAN_KEY)
        private set


    var wanHost by ObservableProperty(KEY_WAN_HOST, dispatchPropertyChanged, UNKNOWN_WAN_HOST)
        private set

    /**
     * Whether the light has more than one addressable zone
     */
    override val hasMultiZones get() = hasSupport(FEATURE_ZONES) && lightZones.count > 1

    /**
     * True for any non-empty chain, regardless of zone support.
     */
    override val hasDeviceChain get() = deviceChain.isNotEmpty()

    /**
     * Reconciles the buffers with deviceChain in three steps: drop extras, reallocate entries
     * whose first buffer differs in size, then append missing ones. E.g. with 3 devices and 5
     * entries, entries 3 and 4 are removed; if device 1 changed width its array is rebuilt. Each
     * kept entry must have at least one buffer because index 0 is read.
     */
    fun validateDeviceFrameBuffers() {
        while (chainFrameBuffers.size > deviceChain.size) {
            chainFrameBuffers.removeAt(chainFrameBuffers.size - 1)
        }

        for (i in chainFrameBuffers.indices) {
            if (chainFrameBuffers[i][0].height != deviceChain[i].height || chainFrameBuffers[i][0].width != deviceChain[i].width) {
                chainFrameBuffers[i] = Array(deviceChain[i].supportedFrameBufferCount)
                { DeviceFrameBuffer(deviceChain[i].width, deviceChain[i].height) }
            }
        }
        while (chainFrameBuffers.size < deviceChain.size) {
            // The index is chainFrameBuffers.size at each pass, so every appended entry is sized
            // from the device it will sit beside.
            chainFrameBuffers.add(Array(deviceChain[chainFrameBuffers.size].supportedFrameBufferCount)
            { DeviceFrameBuffer(deviceChain[chainFrameBuffers.size].width, deviceChain[chainFrameBuffers.size].height) })
        }
    }

    /**
     * Needs multizone support, LAN reachability and no FEATURE_RESTRICT_MULTIZONE_EFFECT; a
     * multizone light reached only another way returns false.
     */
    override val hasMultiZonesForEffects get() = hasMultiZones && reachability.isReachableViaLAN && (!hasSupport(FEATURE_RESTRICT_MULTIZONE_EFFECT))

    /**
     * Get the ip address of this light
     *
     * @return the ip address
     */
    val ipAddress: String
        get() = (this as? ReactiveLight)?.udpAddress?.hostAddress ?: UNKNOWN_IP

    /**
     * Signal Strength of the node.
     *
     * @return a valid power level or null if unknown
     */
    var signalStrength by ObservableProperty<Float?>(KEY_WIFI_SIGNAL_STRENGTH, null, null)
        private set

    /**
     * Signal Strength of the node in negative RSSI signal strength
     *
     * @return negative RSSI signal strength or null if unknown
     */
    val signalStrengthAsRssi: Double?
        get() = if (signalStrength != null) {
            // Converts to decibels rounded to the nearest whole number: 0.0000001 gives 10 × -7 =
            // -70, then floor(-69.5) = -70.
            floor(10.0 * log10(signalStrength!!.toDouble()) + 0.5)
        } else {
            null
        }

    /**
     * Get the frame bar of the device signal strength depending on rssi and SNR.
     * Valid values are between 0 (no signal) and 4 (excellent signal)
     * @return null if data is unavailable, 0 if power level will result in the light not being reachable and 1-4 higher values means better signal
     */
    val signalStrengthOverview: Int?
        get() = if (hasSupport(DeviceCapabilities.WIFI_SNR)) {
            // Devices with WIFI_SNR read the same decibel value against SNR thresholds, and all
            // others against RSSI thresholds.
            signalStrengthFromSNR
        } else {
            signalStrengthFromRSSI
        }

    override val selectorName: String
        get() = String.format("id:%s", id.serialNumber)

    override val members: List<LUID> get() = listOf(id)

    /**
     * A single light acts as a target containing only itself, so members, lights, firstLight and
     * lightTarget all refer to this instance.
     */
    override val lights = LightCollection().apply { addLightInternal(this@Light) }

    override val firstLight get() = this

    override val lightTarget get() = this

    var isComplete by ObservableProperty(KEY_IS_COMPLETE, dispatchPropertyChanged, false)
        protected set

    /**
     * A latch: once isComplete becomes true it is never recomputed, so later loss of data does not
     * clear it. The V2 grouping checks apply only when supportsVersion2Grouping, which itself
     * depends on vendor, product and firmware having arrived.
     */
    fun updateIsComplete() {
        if (!isComplete) {
            fun nameOrPowerStateUnknown() = (name == null || powerState == PowerState.UNKNOWN)
            fun hostFirmwareMissing() = (hostFirmwareVersion == null)
            fun wifiFirmwareMissing() = (wifiFirmwareVersion == null)
            fun locationMissing() = supportsVersion2Grouping && (locationId == null || locationName == null)
            fun groupNameMissing() = supportsVersion2Grouping && groupName == null
            fun ownerMissing() = supportsVersion2Grouping && ownerAccountId == null
            fun productOrVendorMissing() = productId == 0L || vendorId == 0L

            // Set before the assignment so the isComplete notification is reported as coming from
            // the device.
            currentPropertyChangeSource = PropertySource.DEVICE

            isComplete = !(
                    nameOrPowerStateUnknown() ||
                            hostFirmwareMissing() ||
                            wifiFirmwareMissing() ||
                            locationMissing() ||
                            groupNameMissing() ||
                            ownerMissing() ||
                            productOrVendorMissing()
                    )
        }
    }

    val supportsVersion2Grouping: Boolean
        get() = hasSupport(FEATURE_V2_GROUPING)

    /**
     * Capability answers change as vendorId, productId and the two firmware versions are filled
     * in.
     */
    override fun hasSupport(capability: DeviceCapabilities): Boolean {
        return DeviceCapabilities.hasSupport(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion, capability)
    }

    /**
     * Interface that can be used to receive property changed notifications for [Light].
     */
    fun interface LightListener {
        /**
         * Called when one of the properties of this object are changed
         *
         * @param light    the light that is changing its properties
         * @param key      the property that is being updated
         * @param oldValue the value before the change
         * @param newValue the new value of the property being updated
         * @param source where the property change originated
         */
        fun onPropertyChanged(light: Light, key: String, oldValue: Any?, newValue: Any?, source: PropertySource)
    }


    override fun addListener(listener: LightListener) {
        synchronized(listeners) {
            // Duplicates are ignored, so a listener registered twice is notified once and removed
            // by a single removeListener.
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    override fun removeListener(listener: LightListener) {
        synchronized(listeners) {
            listeners.remove(listener)
        }
    }

    fun onReachabilityUpdated(reachability: Reachability) {
        // A Reachability equal to the stored one is a no-op, so no notification fires and the
        // gateway fields are left alone.
        if (this.reachability != reachability) {
            currentPropertyChangeSource = PropertySource.DEVICE
            this.reachability = reachability
            wasEverReachable = wasEverReachable || this.reachability.isReachable
            // Losing LAN reachability resets the gateway flag to false and the port to
            // UNKNOWN_PORT through setPropertyValueForKeyFromSource with DEVICE as the source.
            if (!reachability.isReachableViaLAN) {
                setPropertyValueForKeyFromSource(false, KEY_IS_GATEWAY, PropertySource.DEVICE)
                setPropertyValueForKeyFromSource(UNKNOWN_PORT, KEY_GATEWAY_PORT, PropertySource.DEVICE)
            }
        }
    }

    override fun didChangePropertyValueForKey(key: String, oldValue: Any?, newValue: Any?, source: PropertySource) {

        // Recorded before any assignment so every notification fired by the property setters below
        // carries the caller's source.
        currentPropertyChangeSource = source
        when (key) {

            // Each exact key casts newValue to the property's type; a value of another type throws
            // a cast exception, and unknown keys fall through to the prefix checks and are
            // otherwise ignored.
            KEY_INFRARED_BRIGHTNESS -> infraredBrightness = newValue as Int
            KEY_RUNNING_EFFECT_TYPE_TILE -> tileEffect = newValue as Tile.EffectSettings
            KEY_RUNNING_EFFECT_TYPE -> multiZoneEffect = newValue as MultiZone.EffectSettings
            KEY_COLOR -> color = newValue as HSBKColor
            KEY_NAME -> name = newValue as String
            KEY_ZONE_COUNT -> lightZones.count = newValue as Short
            KEY_POWER_STATE -> powerState = newValue as PowerState
            KEY_GROUP_ID -> groupID = newValue as LUID
            KEY_GROUP_NAME -> groupName = newValue as String
            KEY_GROUP_NAME_TIMESTAMP -> groupNameTimestamp = newValue as Long
            KEY_LOCATION_ID -> locationId = newValue as LUID
            KEY_LOCATION_NAME -> locationName = newValue as String
            KEY_LOCATION_NAME_TIMESTAMP -> locationNameTimestamp = newValue as Long
            // A null signal strength is skipped, so the last known value is kept.
            KEY_WIFI_SIGNAL_STRENGTH -> (newValue as Float?)?.let { signalStrength = it }
            KEY_OWNER_ID -> ownerAccountId = newValue as LUID
            KEY_IS_GATEWAY -> isGateway = newValue as Boolean
            // Goes through toString, so any value whose text is an integer is accepted, e.g.
            // 56700L gives 56700; text that does not parse throws NumberFormatException.
            KEY_GATEWAY_PORT -> port = newValue.toString().toInt()
            KEY_VENDOR -> vendorId = newValue as Long
            KEY_PRODUCT -> productId = newValue as Long
            KEY_VERSION -> versionId = newValue as Long
            KEY_HOST_FW_VERSION -> hostFirmwareVersion = newValue as FirmwareVersion
            KEY_WIFI_FW_VERSION -> wifiFirmwareVersion = newValue as FirmwareVersion
            KEY_WAN_STATUS -> wanStatus = newValue as Wan.Status
            KEY_WAN_AUTH_KEY -> wanKey = newValue as String
            KEY_WAN_HOST -> wanHost = newValue as String
            else -> {
                when {
                    // Keys with a prefix carry an index encoded after the prefix and are routed to
                    // helpers that mutate shared arrays or devices in place.
                    key.startsWith(KEY_ZONE_COLOR) -> setZoneState(key, newValue as kotlin.Pair<Short, HSBKColor>)
                    key.startsWith(KEY_DEVICE_CHAIN_COLORS) -> setTileDeviceColors(key, newValue as TileUpdate, source)
                    key.startsWith(KEY_DEVICE_CHAIN) -> setTileDevicePositioning(key, newValue as kotlin.Pair<Int, TileDeviceUserPositioning>)
                }
            }
        }
    }

    /**
     * Writes a rectangle of colors into buffer fbIndex of each tile from tileIndex through
     * tileIndex + length - 1, notifies per buffer that reports a change, and then dispatches the
     * whole update under the incoming key.
     */
    private fun setTileDeviceColors(key: String, update: TileUpdate, source: PropertySource) {
        // Grows the list until it has an entry for the last tile the update covers.
        while (update.tileIndex + (update.length - 1) >= chainFrameBuffers.size) {
            chainFrameBuffers.add(Array(deviceChain[update.tileIndex].supportedFrameBufferCount) { DeviceFrameBuffer(deviceChain[update.tileIndex].width, deviceChain[update.tileIndex].height) })
        }
        for (i in update.tileIndex until update.tileIndex + update.length) {
            // Tiles without an entry or without buffer fbIndex are skipped, and setRectangle is
            // called only when both bounds checks pass.
            if (chainFrameBuffers.size > i && chainFrameBuffers[i].size > update.fbIndex &&
                    chainFrameBuffers[i][update.fbIndex].setRectangle(if (source == PropertySource.DEVICE) {
                                deviceChain[i].orientation
                            } else Orientation.RIGHT_SIDE_UP, update.rect, update.colors)) {
                invalidateFrameBuffer(i, update.fbIndex, source)
            }
        }
        // Sent with a null old value, once per update, whether or not any buffer changed.
        dispatchPropertyChanged(key, null, update)
    }


    fun MultiZone.EffectSettings.equals(other: Any?): Boolean {
        return other is MultiZone.EffectSettings
                && this.offset == other.offset &&
                this.instanceid == other.instanceid
    }

    /**
     * Force the version to be re-queried. Use when the version may have changed.
     */
    fun invalidateVersion() {
        // Re-queries both versions together, because capability checks depend on both.
        needsUpdatedFirmwareVersion = true
        needsUpdatedWifiVersion = true
    }

    /**
     * Whether have day and dusk enabled for this device
     *
     * @return true if have day and dusk enabled for this light or false for any other reason
     */
    override fun getDayDuskEnabled(): Boolean = isOwnedByUser() && facade.cloudServices.scheduleManager.dayDuskSchedules.dayDuskEnabled(id)

    /**
     * Whether have day and dusk enabled for this light or it's location
     *
     * @return true if have day and dusk enabled for this light, it's group or location
     */
    override fun getDayDuskEnabledOrInherited(): Boolean = isOwnedByUser() && facade.cloudServices.scheduleManager.dayDuskSchedules.dayDuskEnabled(id) || facade.cloudServices.scheduleManager.dayDuskSchedules.dayDuskEnabled(groupID) || facade.cloudServices.scheduleManager.dayDuskSchedules.dayDuskEnabled(locationId)

    override fun toString(): String {
        return String.format("Light: %s, Name: %s, Color: %s, PowerState: %s, HostFirmware: %s, WifiFirmware: %s, GroupID: %s, LocationID: %s, OwnerID: %s, ProductID: %s, VendorID: %s",
                id.displaySerial,
                name,
                color,
                powerState,
                hostFirmwareVersion,
                wifiFirmwareVersion,
                groupID,
                locationId,
                ownerAccountId,
                productId,
                vendorId)
    }

    /**
     * Whether an effect driven by the app is currently running on this light.
     */
    override var appEffectRunning: Boolean = false
        set(value) {
            // Notifies only on a real change, so the old value is always the opposite of the new
            // one.
            if (field != value) {
                field = value
                dispatchPropertyChanged.invoke(KEY_CLIENT_EFFECT_RUNNING, !value, field)
            }
        }

    private fun setZoneState(key: String, update: kotlin.Pair<Short, HSBKColor>) {

        // Indices at or beyond the zone count are ignored. E.g. with 8 zones, index 8 does nothing
        // and index 3 replaces colors[3].
        if (update.first < lightZones.count) {
            val colors = lightZones.colors
            val old = colors[update.first.toInt()]
            // Notifies only when the color differs, and reports it under the per-zone key passed
            // in.
            if (old != update.second) {
                colors[update.first.toInt()] = update.second
                dispatchPropertyChanged(key, old, update.second)
            }
        }
    }

    private fun setTileDevicePositioning(key: String, pair: kotlin.Pair<Int, TileDeviceUserPositioning>) {
        // Indices past the end of the chain are ignored.
        if (pair.first < deviceChain.size) {
            val device = deviceChain[pair.first]
            val userPositioning = device.userPositioning
            if (userPositioning != pair.second) {
                // The device is changed in place, so deviceChain itself is not reassigned and this
                // manual dispatch is the only notification.
                device.userPositioning = pair.second
                dispatchPropertyChanged(key, userPositioning, pair.second)
            }
        }
    }


    /**
     * Maps decibels to bars: above -60 is 4, above -70 is 3, above -80 is 2. E.g. -70 fails the
     * second test and gives 2.
     */
    private val signalStrengthFromRSSI: Int?
        get() {
            val rssi = signalStrengthAsRssi

            return if (rssi != null) {
                if (rssi > -60) {
                    4
                } else if (rssi > -70) {
                    3
                } else if (rssi > -80) {
                    2
                } else if (rssi.toInt() == 200) {
                    0
                } else {
                    1
                }
            } else {
                null
            }
        }

    /**
     * Uses the same decibel value with SNR thresholds: above 16 is 4, above 11 is 3, above 5 is 2,
     * above 3 is 1, otherwise 0. E.g. a raw value of 40 gives floor(16.02 + 0.5) = 16, which is
     * not above 16, so 3.
     */
    private val signalStrengthFromSNR: Int?
        get() {
            val rssi = signalStrengthAsRssi

            return if (rssi != null) {
                if (rssi > 16) {
                    4
                } else if (rssi > 11) {
                    3
                } else if (rssi > 5) {
                    2
                } else if (rssi > 3) {
                    1
                } else {
                    0
                }
            } else {
                null
            }
        }

    override fun hashCode(): Int {
        return this.id.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other != null && other is Light && id == other.id
    }

    fun debounceCloudNeedsChangeNotification(): Boolean {
        return if (this.cloudNeedsChangeNotification) {
            this.cloudNeedsChangeNotification = false
            true
        } else {
            false
        }
    }

    fun debounceCloudNeedsMultiZoneChangeNotification(): Boolean {
        return if (this.cloudNeedsMultiZoneChangeNotification) {
            this.cloudNeedsMultiZoneChangeNotification = false
            true
        } else {
            false
        }
    }

    abstract fun <TR : Any> send(message: Message,
                           type: Protocol.MessageType,
                           clazz: Class<TR>,
                           acknowledge: Boolean = false,
                           requireResponse: Boolean = false,
                           bulk: Boolean = false): Single<ObservableResult>

    /**
     * Defaults the source to CLIENT and sends the buffer object itself as the new value with a
     * null old value; both indices must already exist in chainFrameBuffers.
     */
    fun invalidateFrameBuffer(deviceIndex: Int, fbIndex: Int, source: PropertySource = PropertySource.CLIENT) {
        currentPropertyChangeSource = source
        dispatchPropertyChanged(createDeviceChainColorKey(deviceIndex, fbIndex), null, chainFrameBuffers[deviceIndex][fbIndex])
    }
}

/**
 * Compares size, buffer count and user position, meaning x, y and gravity vector; orientation is
 * not compared, so a change only in orientation does not count as a chain change.
 */
private fun MultiZoneDevice.equalTo(other: MultiZoneDevice): Boolean = height == other.height && width == other.width &&
        supportedFrameBufferCount == other.supportedFrameBufferCount && userPositioning.xPosition == other.userPositioning.xPosition &&
        userPositioning.yPosition == other.userPositioning.yPosition && userPositioning.gravityVector == other.userPositioning.gravityVector
