/*
 * Stands in for the real Client with one in-memory location, one group and a light collection, so
 * every location and group lookup returns that same pair whatever id is passed, and scenes are
 * never found. Construction turns cloud transport off, builds one reachable light through
 * createA19TestLight, and links it into both the location and the group. updateTestLightParameters
 * later swaps all three references at once. The factory methods build TestLight instances with a
 * name, version, colour, location and group ids, power ON and a random account id. The zone and
 * tile variants also register capabilities in the process-wide DeviceCapabilities.vendors map, so
 * calls to them affect each other.
 */
package com.qualeno.core

import com.qualeno.core.auth.CloudConfigurationStore
import com.qualeno.core.cloud.CloudRequestManager
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Group
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightCollection
import com.qualeno.core.entity.LightEntity
import com.qualeno.core.entity.Location
import com.qualeno.core.entity.ManifestCapability
import com.qualeno.core.entity.ManifestProduct
import com.qualeno.core.entity.ManifestVendor
import com.qualeno.core.entity.MultiZoneDevice
import com.qualeno.core.entity.Orientation
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.entity.TileDeviceUserPositioning
import com.qualeno.core.entity.command.SetTileColor64Command
import com.qualeno.core.entity.scenes.Scene
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.sim.DeviceRect
import com.qualeno.core.sim.TileUpdate
import com.qualeno.core.sim.flattenToHsbk
import com.qualeno.core.sim.initializeColors2DArrays

import io.reactivex.Scheduler

class ClientExtension(
    cloudConfigurationStore: CloudConfigurationStore,
    invalidTokenListener: CloudRequestManager.InvalidAuthTokenListener,
    scheduler: Scheduler
) : Client(cloudConfigurationStore, invalidTokenListener, scheduler) {
    /**
     * Field initializers run before the init block below, so location and group already exist when
     * the first light is built there; each client instance gets fresh unique LUIDs.
     */
    var location: Location = Location(LUID.createUniqueLUID(), LUID.createUniqueLUID(), "DUMMY", true)
    var group: Group = Group(LUID.createUniqueLUID(), "DUMMY", location)
    /**
     * Has no initializer; the init block assigns it, and allLights and getLightEntity always read
     * whatever collection is current, including one set by updateTestLightParameters.
     */
    var collection: LightCollection

    override val allLights: LightCollection
        get() = collection

    /**
     * Builds a new one-element list on each read, so callers that add to or remove from it never
     * change the client's group; locations below works the same way.
     */
    override val groups: MutableList<Group>
        get() = ArrayList<Group>().also {
            it.add(group)
        }

    override val locations: MutableList<Location>
       get() = ArrayList<Location>().also {
           it.add(location)
       }

    /**
     * A null id yields null without touching the collection; otherwise the LUID is looked up in
     * the current collection.
     */
    override fun getLightEntity(lightId: LUID?): LightEntity? {
        return lightId?.let { collection[lightId] }
    }

    /**
     * Every getLocation overload ignores its argument and returns the single current location,
     * even for an unknown or null id.
     */
    override fun getLocation(luid: LUID?): Location {
        return location
    }

    override fun getLocation(id: String?): Location {
        return location
    }

    /**
     * Every getGroup overload ignores its ids and returns the single current group.
     */
    override fun getGroup(id: String): Group {
        return group
    }

    override fun getGroup(groupID: LUID): Group {
        return group
    }

    override fun getGroup(luid: LUID?, groupID: LUID): Group {
        return group
    }

    /**
     * Returns a fresh one-element list from groups, regardless of luid.
     */
    override fun getGroups(luid: LUID?): List<Group> {
        return groups
    }

    /**
     * No scenes exist in this client, so every lookup gives null.
     */
    override fun getScene(luid: LUID): Scene? {
        return null
    }

    init {

        // Cloud transport is switched off before any lights are created.
        transportManager.setCloudEnabled(false)
        // The default light is reachable with hue 360 and saturation 1, and through the defaults
        // brightness 0 and kelvin 0.
        collection = createCollection(createA19TestLight(true, 360f, 1f, name = "DUMMY", location = location, group = group))
        // Each light is registered in both the location's and the group's light lists, and the
        // group is then added to the location, so going from location to group to light finds the
        // default light.
        collection.forEach {
            location.lights.addLightInternal(it)
            group.lights.addLightInternal(it)
        }
        location.addGroupInternal(group)

    }

    /**
     * Replaces the three references only; the given lights are not added to the given location or
     * group here, so any such links must already exist if lookups through those lists matter.
     */
    fun updateTestLightParameters(listOfNames: LightCollection, locationTest: Location, groupTest: Group) {
            collection = listOfNames
            location = locationTest
            group = groupTest
    }

    /**
     * Sets reachability, the CLIENT-sourced name and version (1, 43), then hands colour, location,
     * group, power and account to createLight; hue, saturation, brightness and kelvin default to
     * 0. Unlike the zone and tile builders it registers no capabilities.
     */
    fun createA19TestLight(reachable: Boolean, hue : Float = 0f, saturation : Float = 0f, brightness: Float= 0f, kelvin : Int = 0, name: String, location: Location, group: Group ): TestLight {
        val miniTestLight = TestLight(LUID.createUniqueLUID())
        miniTestLight.changeReachability(reachable)
        miniTestLight.setPropertyValueForKeyFromSource(name, "name", PropertySource.CLIENT)
        miniTestLight.setVersion(1, 43)
        createLight(miniTestLight,hue,saturation,brightness,kelvin, location, group)
        return miniTestLight
    }
    /**
     * Same steps as createA19TestLight, differing only in the version pair (1, 50).
     */
    fun createMiniDDTestLight(reachable: Boolean, hue : Float = 0f, saturation : Float = 0f, brightness: Float = 0f, kelvin : Int = 0, name: String, location: Location, group: Group ): TestLight {
        val miniTestLight = TestLight(LUID.createUniqueLUID())
        miniTestLight.changeReachability(reachable)
        miniTestLight.setPropertyValueForKeyFromSource(name, "name", PropertySource.CLIENT)
        miniTestLight.setVersion(1, 50)
        createLight(miniTestLight,hue,saturation,brightness,kelvin, location, group)
        return miniTestLight
    }


    /**
     * Registers FEATURE_ZONES and FEATURE_LIGHT_COLORS for the light's vendor and product before
     * filling zone data, and sets colour, location, group, power and account inline instead of
     * through createLight.
     */
    fun createTestZLight(reachable: Boolean, name: String, location: Location, group: Group): TestLight {
        val zTestLight = TestLight(LUID.createUniqueLUID())
        zTestLight.changeReachability(reachable)
        zTestLight.setPropertyValueForKeyFromSource(name, "name", PropertySource.CLIENT)
        zTestLight.setVersion(1, 32)
        /* Add zones capabilities */
        setSupportedCapabilities(zTestLight, listOf(DeviceCapabilities.FEATURE_ZONES, DeviceCapabilities.FEATURE_LIGHT_COLORS))
        // The count matches the sixteen entries in the list below; keep the two in step when
        // editing either.
        zTestLight.lightZones.count = 16
        zTestLight.lightZones.colors = mutableListOf(
            HSBKColor(127f, 1f, 1f, 0),
            HSBKColor(93f, 1f, 1f, 0),
            HSBKColor(76f, 1f, 1f, 0),
            HSBKColor(60f, 1f, 1f, 0),
            HSBKColor(149f, 1f, 1f, 0),
            HSBKColor(194f, 1f, 1f, 0),
            HSBKColor(238f, 1f, 1f, 0),
            HSBKColor(299f, 1f, 1f, 0),
            HSBKColor(329f, 1f, 1f, 0),
            HSBKColor(328f, 1f, 1f, 0),
            HSBKColor(327f, 1f, 1f, 0),
            HSBKColor(310f, 1f, 1f, 0),
            HSBKColor(293f, 1f, 1f, 0),
            HSBKColor(282f, 1f, 1f, 0),
            HSBKColor(277f, 1f, 1f, 0),
            HSBKColor(271f, 1f, 1f, 0)
        )
        // The light's single colour comes from the first zone, hue 127 with full saturation and
        // brightness and kelvin 0, marked as DEVICE-sourced.
        zTestLight.setPropertyValueForKeyFromSource(
            zTestLight.lightZones.colors.first(),
            "color",
            PropertySource.DEVICE
        )
        zTestLight.setPropertyValueForKeyFromSource(location.id, "location_id", PropertySource.CLIENT)
        zTestLight.setPropertyValueForKeyFromSource(group.id, "group_id", PropertySource.CLIENT)
        zTestLight.setPropertyValueForKeyFromSource(
            PowerState.ON,
            "power_state",
            PropertySource.CLIENT
        )
        zTestLight.setPropertyValueForKeyFromSource(
            LUID.createUniqueLUID(),
            "account_id",
            PropertySource.DEVICE
        )

        return zTestLight
    }

    /**
     * Builds a one-tile chain device: an 8 by 8 tile at index 0 whose cells all start at hue 300,
     * saturation 1, brightness 0.5, while its overall colour property is set separately to hue
     * 300, saturation 0.18, brightness 0.67.
     */
    fun createTestTileLight(reachable: Boolean, name: String, location: Location, group: Group): TestLight {
        val tileTestLight = TestLight(LUID.createUniqueLUID())
        tileTestLight.changeReachability(reachable)
        tileTestLight.setPropertyValueForKeyFromSource(name, "name", PropertySource.CLIENT)
        tileTestLight.setVersion(1, 55)
        /* Add tile capabilities */
        setSupportedCapabilities(tileTestLight, listOf(DeviceCapabilities.FEATURE_DEVICE_CHAIN, DeviceCapabilities.FEATURE_LIGHT_COLORS))
        val mzd = MultiZoneDevice().apply {
            this.width = 8
            this.height = 8
            this.userPositioning =
                TileDeviceUserPositioning(90, 1.0f, 1.0f)
            this.index = 0
            this.supportedFrameBufferCount = 50
            this.orientation =
                Orientation.RIGHT_SIDE_UP
        }

        // The chain holds exactly this one tile, which the colour key (0, 0) and DeviceRect(0, 0,
        // 8, 8) below refer to.
        tileTestLight.deviceChain = listOf(mzd)

        // The flattened grid is stored as a DEVICE-sourced TileUpdate under the chain colour key
        // for tile 0.
        val colors = initializeColors2DArrays(
            8,
            8,
            HSBKColor(300f, 1.0f, 0.5f, 0)
        )
        val deviceRect = DeviceRect(0, 0, 8, 8)

        tileTestLight.setPropertyValueForKeyFromSource(
            TileUpdate(
                0,
                1,
                0,
                deviceRect,
                colors.flattenToHsbk()
            ), Light.createDeviceChainColorKey(0,0), PropertySource.DEVICE)

        tileTestLight.setPropertyValueForKeyFromSource(
            HSBKColor(300f, 0.18f, 0.67f, 0),
            "color",
            PropertySource.DEVICE
        )

        tileTestLight.setPropertyValueForKeyFromSource(location.id, "location_id", PropertySource.CLIENT)
        tileTestLight.setPropertyValueForKeyFromSource(group.id, "group_id", PropertySource.CLIENT)
        tileTestLight.setPropertyValueForKeyFromSource(
            PowerState.ON,
            "power_state",
            PropertySource.CLIENT
        )
        tileTestLight.setPropertyValueForKeyFromSource(
            LUID.createUniqueLUID(),
            "account_id",
            PropertySource.DEVICE
        )

        // The same colors grid already stored in the TileUpdate is passed to
        // SetTileColor64Command, executed last, after every property above is set.
        SetTileColor64Command(tileTestLight, 0,1,0,1,0,8, colors).execute()
        return tileTestLight
    }

    /**
     * Shared tail of the A19 and MiniDD builders: colour and account id are DEVICE-sourced, while
     * location id, group id and power ON are CLIENT-sourced; each call makes a new random account
     * id, so no two lights share one.
     */
    private fun createLight(
        light: TestLight,
        hue: Float,
        saturation: Float,
        brightness: Float,
        kelvin: Int,
        location: Location,
        group: Group
    ) {
        light.setPropertyValueForKeyFromSource(
            HSBKColor(hue, saturation, brightness, kelvin),
            "color",
            PropertySource.DEVICE
        )

        light.setPropertyValueForKeyFromSource(location.id, "location_id", PropertySource.CLIENT)
        light.setPropertyValueForKeyFromSource(group.id, "group_id", PropertySource.CLIENT)
        light.setPropertyValueForKeyFromSource(
            PowerState.ON,
            "power_state",
            PropertySource.CLIENT
        )
        light.setPropertyValueForKeyFromSource(
            LUID.createUniqueLUID(),
            "account_id",
            PropertySource.DEVICE
        )
    }

    /**
     * Adds each light in argument order; with no arguments the result is an empty collection.
     */
    fun createCollection(vararg lights: Light): LightCollection {
        val collection = LightCollection()
        for (l in lights) {
            collection.addLightInternal(l)
        }
        return collection
    }

    /**
     * Registers the given capabilities for the light's vendorId and productId in the static
     * DeviceCapabilities.vendors map, which is shared by every light and client in the process.
     * Each branch builds a new map and assigns it, so the previous map object is not mutated in
     * place.
     */
    fun setSupportedCapabilities(light: Light, capabilities : List<DeviceCapabilities>) {
        //vendor setup
        DeviceCapabilities.vendors = (if (DeviceCapabilities.vendors == null) {
            // First registration of all: a map with one vendor named TestVendor holding one
            // product.
            mapOf(light.vendorId to
                    ManifestVendor(
                    "TestVendor",
                    mapOf(
                        light.productId to
                                ManifestProduct(
                                    capabilities = capabilities.map {
                                        // Each capability becomes a manifest entry carrying its
                                        // enum name, four null fields and SupportType.AND.
                                        ManifestCapability(
                                            it.name,
                                            null,
                                            null,
                                            null,
                                            null,
                                            DeviceCapabilities.SupportType.AND
                                        )
                                    }
                                )
                    )
                )
            )
        } else  {
            // Known map, new vendor: copy it and add a TestVendor entry. Known vendor: copy,
            // rename the vendor to the light's name or noname, keep its other products and replace
            // this productId's entry, so for example the zone builder followed by the tile builder
            // on the same vendor and product leaves only the tile capabilities.
            if (DeviceCapabilities.vendors?.get(light.vendorId) == null)
                DeviceCapabilities.vendors?.toMutableMap()?.also {
                    it[light.vendorId] =
                        ManifestVendor(
                            "TestVendor",
                            mapOf(
                                light.productId to
                                        ManifestProduct(
                                            capabilities = capabilities.map {
                                                ManifestCapability(
                                                    it.name,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    DeviceCapabilities.SupportType.AND
                                                )
                                            }
                                        )
                            )
                        )
                }
            else
                DeviceCapabilities.vendors?.toMutableMap()?.also { vendors ->
                    vendors[light.vendorId] =
                        ManifestVendor(
                            light.name ?:"noname",
                            vendors[light.vendorId]?.products?.toMutableMap()?.also { products ->
                                products[light.productId] = ManifestProduct(
                                    capabilities = capabilities.map {
                                        ManifestCapability(
                                            it.name,
                                            null,
                                            null,
                                            null,
                                            null,
                                            DeviceCapabilities.SupportType.AND
                                        )
                                    }
                                )
                            } ?: emptyMap()
                        )

                }

        })

    }
}
