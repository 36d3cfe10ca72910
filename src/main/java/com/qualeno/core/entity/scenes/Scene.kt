/*
 * Holds a lighting scene as a map from each target device LUID to a SceneEntity snapshot of power
 * and colour. A scene is filled either from a cloud scene item, which converts cloud zones and
 * tile chains, or from live Light objects or ready-made entities through setSceneValues. Each
 * setSceneValues call clears and rebuilds the map. isValid, getLightIds and getLightColors then
 * read that map.
 */
package com.qualeno.core.entity.scenes

import com.qualeno.core.cloud.CloudColourDataService
import com.qualeno.core.cloud.FullColor
import com.qualeno.core.entity.Entity
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.sim.DeviceFrameBuffer

class Scene : Entity {
    /**
     * A run of zone indices from rangeStart to rangeEnd, both inclusive, sharing one colour.
     */
    class Zone {
        var rangeStart: Int = 0
        var rangeEnd: Int = 0
        var color: HSBKColor? = null
    }

    /**
     * When built from Light objects, only one of zones, tileFrameBuffers or color is set. Cloud
     * data can fill all three.
     */
    class SceneEntity {
        var target: LUID? = null
        var powerState: PowerState? = null
        var zones: List<Zone>? = null
        var color: HSBKColor? = null

        // Tiles
        var tileFrameBuffers: List<DeviceFrameBuffer>? = null
    }

    private lateinit var _id: LUID
    override var id: LUID
        get() = _id
        set(id) {
            _id = id
        }

    /**
     * The selector is "scene_id:" followed by the id's string form.
     */
    override val selectorName: String
        get() = String.format("scene_id:%s", id.toString())
    private var _name: String? = null
    override val name: String?
        get() = _name

    var ownerID: LUID? = null
        private set

    /**
     * Keyed by SceneEntity.target, so a later entity with the same target replaces the earlier
     * one.
     */
    private val _sceneEntities = HashMap<LUID, SceneEntity>()
    val sceneEntities: HashMap<LUID, SceneEntity>
        get() = _sceneEntities

    /**
     * Devices whose serial number gives a null target LUID are converted but never stored.
     */
    constructor(sceneItem: CloudColourDataService.SceneItem) {
        id = LUID(sceneItem.uuid)
        _name = sceneItem.name
        val accountID: String? = sceneItem.account?.uuid
        ownerID = LUID(accountID)

        val entities =
            sceneItem.devices // set of devices that are defined in this scene
        if (entities != null) {
            for (entity in entities) {
                val sceneEntity = SceneEntity()
                sceneEntity.target = LUID.createDeviceLUIDWithDefaultSiteID(entity?.serialNumber)
                sceneEntity.powerState = PowerState.fromString(entity?.power)
                val curColor = entity?.color
                if (entity == null || curColor == null) {
                    sceneEntity.color = null
                } else {
                    // Hue, saturation and kelvin come from the colour object, but brightness comes
                    // from the device-level brightness field; any missing part becomes 0.
                    sceneEntity.color = HSBKColor(
                        curColor.hue ?: 0f,
                        curColor.saturation ?: 0f,
                        entity.brightness ?: 0f,
                        curColor.kelvin ?: 0
                    )
                }
                sceneEntity.zones = convertZoneTypes(entity?.zones)
                sceneEntity.tileFrameBuffers = convertTileChain(entity?.chain)
                val tmpLUID: LUID? = sceneEntity.target
                if (tmpLUID != null)
                    _sceneEntities[tmpLUID] = sceneEntity
            }
        }
    }

    /**
     * Starts with an empty name and no entities, so isValid returns false until setSceneValues
     * adds lights.
     */
    constructor(sceneId: LUID, currentUserID: LUID) {
        id = sceneId
        ownerID = currentUserID
        this.setSceneValues("", ArrayList<Light>())
    }

    /**
     * Returns the map's live values view, so a later setSceneValues call changes what a held
     * collection shows.
     */
    fun getSceneEntityValues(): Collection<SceneEntity> {
        return _sceneEntities.values
    }

    /**
     * Replaces the name and every entity with snapshots of the given lights; lights with a null id
     * are skipped.
     */
    fun setSceneValues(name: String, lights: Collection<Light>) {
        _name = name
        _sceneEntities.clear()

        for (lightEntity in lights) {
            val sceneEntity = SceneEntity()

            // Consecutive equal zone colours are merged into runs. For example, colours
            // [A,A,B,B,B] with count 5 give zone A 0..1 when B first appears at index 2, then zone
            // B 2..4 after the loop.
            if (lightEntity.hasMultiZones) {
                // Light has multiple zones, add those zones accordingly to this scene
                val zones: MutableList<Zone> = ArrayList<Zone>()
                var rangeStart: Int = 0
                var rangeEnd: Int = 0
                // Indexing colors[0] needs at least one colour on a multi-zone light.
                var zoneColor: HSBKColor = lightEntity.lightZones.colors[0]
                var colorCounter: Int = 0
                for (color in lightEntity.lightZones.colors) {
                    if (!color.equals(zoneColor)) {
                        // Found new colored zone!
                        rangeEnd = colorCounter - 1
                        addZone(zones, zoneColor, rangeStart, rangeEnd)
                        zoneColor = color
                        rangeStart = colorCounter
                    }
                    // The guard is always true inside the loop, so colorCounter is the index of
                    // the current colour during each comparison.
                    if (colorCounter < lightEntity.lightZones.colors.size) colorCounter++
                }
                // Don't forget last zone!
                rangeEnd = lightEntity.lightZones.count - 1
                addZone(zones, zoneColor, rangeStart, rangeEnd)
                sceneEntity.zones = zones
            } else if (lightEntity.deviceChain.isNotEmpty()) {
                // We have tiles! Add data per tile
                val frameBuffers: MutableList<DeviceFrameBuffer> = ArrayList<DeviceFrameBuffer>()
                // Each element of chainFrameBuffers must have at least one frame buffer, because
                // index 0 is read.
                for (frameBuffer in lightEntity.chainFrameBuffers) {
                    // Only the first frame buffer of each tile is kept
                    frameBuffers.add(frameBuffer[0])
                }
                sceneEntity.tileFrameBuffers = frameBuffers
            } else {
                // No multi-zones or tiles, add color only
                sceneEntity.color = lightEntity.color
            }
            sceneEntity.target = lightEntity.id
            sceneEntity.powerState = lightEntity.powerState
            val tmpLUID: LUID? = sceneEntity.target
            if (tmpLUID != null)
                _sceneEntities[tmpLUID] = sceneEntity
        }
    }

    private fun addZone(zones: MutableList<Zone>, zoneColor: HSBKColor, rangeStart: Int, rangeEnd: Int) {
        val zone2 = Zone()
        zone2.color = zoneColor
        zone2.rangeStart = rangeStart
        zone2.rangeEnd = rangeEnd
        zones.add(zone2)
    }

    /**
     * Stores the given SceneEntity objects themselves, keyed by target, after clearing the map;
     * entries with a null target are dropped.
     */
    fun setSceneValues(name: String, entities: MutableList<SceneEntity>) {
        _name = name
        _sceneEntities.clear()
        for (sceneEntity in entities) {
            val tmpLUID: LUID? = sceneEntity.target
            if (tmpLUID != null)
                _sceneEntities[tmpLUID] = sceneEntity
        }
    }

    // Device Chain: one frame buffer per tile, tiles without a width are skipped
    private fun convertTileChain(cloudDeviceChain: Array<CloudColourDataService.TileChain>?): List<DeviceFrameBuffer>? {
        // A null chain gives null, while an empty chain gives an empty list. Each remaining tile
        // becomes a square width-by-width buffer filled row-major: with width 8, colour 10 goes to
        // row 1, column 2.
        if (cloudDeviceChain == null) return null
        val frameBuffers: MutableList<DeviceFrameBuffer> = ArrayList<DeviceFrameBuffer>()
        for (chain in cloudDeviceChain) {
            // Tiles with a missing or non-positive width are skipped, so the result can be shorter
            // than the chain.
            val zoneWidth = chain.width ?: continue
            if (zoneWidth <= 0) continue
            val buffer = DeviceFrameBuffer(zoneWidth, zoneWidth)

            val chainColors: Array<FullColor>? = chain.colors
            if (chainColors != null) {
                var counter = 0
                for (color in chainColors) {
                    val rowIndex = counter / zoneWidth
                    val columnIndex = counter % zoneWidth
                    // Colours past the last row are ignored.
                    if (rowIndex >= buffer.colors.size) break
                    // A column outside the row's size is skipped, but the counter still advances
                    // so later colours keep their positions.
                    if (columnIndex >= buffer.colors[rowIndex].size) {
                        counter++
                        continue
                    }
                    buffer.colors[rowIndex][columnIndex] =
                        HSBKColor(
                            color.hue ?: 0f,
                            color.saturation ?: 0f,
                            color.brightness ?: 0f,
                            color.kelvin ?: 0
                        )
                    counter++
                }
            }
            frameBuffers.add(buffer)
        }
        return frameBuffers
    }

    // Zones
    private fun convertZoneTypes(cloudZones: Array<CloudColourDataService.Zone>?): List<Zone>? {
        // A null array gives null. A zone lacking its start index, end index or state is dropped,
        // so an array of only incomplete zones gives an empty list.
        if (cloudZones == null) return null
        val zones: MutableList<Zone> = ArrayList<Zone>()
        for (cloudZone in cloudZones) {
            val zone = Zone()
            if (cloudZone.startIndex != null && cloudZone.endIndex != null && cloudZone.state != null) {
                zone.rangeStart = cloudZone.startIndex!!
                zone.rangeEnd = cloudZone.endIndex!!
                zone.color = cloudZone.state!!.hsbkColor
                zones.add(zone)
            }
        }
        return zones
    }

    /**
     * Returns the same live values view as getSceneEntityValues.
     */
    fun getSceneEntityValues2(): Collection<SceneEntity> {
        return _sceneEntities.values
    }

    /**
     * A scene is valid only with a name, a non-NULL id and owner, at least one entity, and a
     * device LUID for every target.
     */
    fun isValid(): Boolean {
        if (name == null || id == LUID.NULL || ownerID == null || ownerID == LUID.NULL ||
            _sceneEntities.size == 0
        ) {
            return false
        }
        for (sceneEntity in _sceneEntities.values) {
            // Each store path checks that target is non-null before inserting, which the !! relies
            // on.
            if (!sceneEntity.target!!.isDeviceLUID()) {
                return false
            }
        }
        return true
    }

    fun getLightIds(): List<LUID> {
        // Returns a copy of the keys in HashMap iteration order, which has no defined ordering.
        return ArrayList<LUID>(_sceneEntities.keys)
    }

    /**
     * Flattens colours per light, preferring non-empty zones, then tile pixels, then the single
     * colour. A light with three zones adds three entries, so this list does not line up with
     * getLightIds.
     */
    fun getLightColors(): List<HSBKColor> {
        val colors: MutableList<HSBKColor> = ArrayList<HSBKColor>()
        for (sceneEntity in _sceneEntities.values) {
            // An empty zone list falls through to the tile and single-colour checks.
            if (!sceneEntity.zones.isNullOrEmpty()) {
                // This light has multiple zones, add each zone color
                for (zone in sceneEntity.zones!!) {
                    val sceneColor: HSBKColor? = zone.color
                    if (sceneColor != null) colors.add(sceneColor)
                }
            } else if (sceneEntity.tileFrameBuffers != null) {
                // This light has tiles! Add each pixel color
                for (tileFrameBuffer in sceneEntity.tileFrameBuffers!!) {
                    // Every pixel of every tile buffer is added, including any cell that no cloud
                    // colour filled.
                    for (row in tileFrameBuffer.colors) {
                        for (column in row) {
                            colors.add(column)
                        }
                    }
                }
            } else {
                // This light has no multiple zones nor tiles
                val sceneColor: HSBKColor? = sceneEntity.color
                if (sceneColor != null) colors.add(sceneColor)
            }
        }
        return colors
    }
}
