/*
 * Keeps one MultiZoneConfigurationState per tile of a chained light and exposes the list to data
 * binding as zoneConfigurations. When the light reports a change, removeLight refreshes tile
 * positions and addLight repaints tile bitmaps from the frame buffers. Either one rebuilds the
 * whole list instead when the tile count no longer matches. The top-level helpers build the
 * states, draw HSBK grids into bitmaps and blur them, and layoutTiles closes the gaps between
 * groups of touching tiles while keeping tile order.
 */
package com.qualeno.app.edit.tile

import android.databinding.BaseObservable
import android.databinding.Bindable
import android.graphics.Bitmap
import com.qualeno.app.controller.MultiZoneViewModel
import com.qualeno.app.util.ColorUtil
import com.qualeno.app.util.ImageUtil
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.MultiZoneDevice
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.sim.DeviceFrameBuffer
import com.qualeno.extensions.isOn

/**
 * With arranged set, states go through layoutTiles whenever they are built or moved; otherwise the
 * raw device positions are kept.
 */
class TileConfigurationViewModel(
        private val light: Light,
        private val arranged: Boolean = false)
    : BaseObservable(), MultiZoneViewModel {

    var configurationStates: List<MultiZoneConfigurationState> =
            if (arranged) {
                light.deviceChain.createArrangedTileStates(light, light.chainFrameBuffers)
            } else {
                light.deviceChain.createTileStates(light, light.chainFrameBuffers)
            }
        private set

    override val zoneConfigurations: List<MultiZoneConfigurationState>
        @Bindable get() = configurationStates

    /**
     * Replaces the list and notifies bindings; both change handlers use it when the tile count has
     * changed.
     */
    fun setConfigurationStates(value: List<MultiZoneConfigurationState>) {
        configurationStates = value
        // 16 is the data binding property id notified for the configuration list
        notifyPropertyChanged(16)
    }

    /**
     * Despite its name, this updates positions: a different tile count rebuilds all states from
     * this view model's light, and otherwise each state is moved in place from target's device
     * chain.
     */
    override fun removeLight(target: Light){
        // update tile positions from the device chain
        if(zoneConfigurations.size != target.deviceChain.size){
            setConfigurationStates(
                    if (arranged) {
                        light.deviceChain.createArrangedTileStates(light, light.chainFrameBuffers)
                    } else {
                        light.deviceChain.createTileStates(light, light.chainFrameBuffers)
                    }
            )
        }
        else{
            target.deviceChain.forEachIndexed { index, device ->
                zoneConfigurations[index].x = (device as MultiZoneDevice).userPositioning.xPosition
                // The device y is stored with its sign flipped, so a yPosition of 2 becomes -2.
                zoneConfigurations[index].y = (device as MultiZoneDevice).userPositioning.yPosition * -1
                zoneConfigurations[index].gravity = device.userPositioning.gravityVector
            }

            if (arranged) {
                // the states were updated in place, so lay them out again
                zoneConfigurations.layoutTiles()
            }

            notifyPropertyChanged(16)
        }
    }

    /**
     * Repaints each tile's colors4 bitmap from its first frame buffer at full lightness when
     * target is on and 0.25 when off; a changed tile count rebuilds the list instead.
     */
    override fun addLight(target: Light) {
        //color tiles via light state
        if(zoneConfigurations.size != target.deviceChain.size){
            setConfigurationStates(
                    if (arranged) {
                        light.deviceChain.createArrangedTileStates(light, light.chainFrameBuffers)
                    } else {
                        light.deviceChain.createTileStates(light, light.chainFrameBuffers)
                    }
            )
        }
        else{
            for (zoneIndex in target.deviceChain.indices) {
                // Tiles with no frame buffer data keep their previous bitmap.
                if(!light.chainFrameBuffers.isEmpty() && !light.chainFrameBuffers[zoneIndex].isEmpty()){
                    zoneConfigurations[zoneIndex].colors4.paintColorGrid(
                            target.powerState.isOn(),
                            light.chainFrameBuffers[zoneIndex][0].colors)
                    zoneConfigurations[zoneIndex].colors4.applyBlur()
                }
            }
            notifyPropertyChanged(16)
        }
    }

}

/**
 * Makes one state per device in chain order, and each state gets the whole frameBuffers list.
 */
internal fun List<MultiZoneDevice>.createTileStates(light: Light, frameBuffers: List<Array<DeviceFrameBuffer>>): List<MultiZoneConfigurationState> =
    map {
        MultiZoneConfigurationState(
            tile = it,
            isMirrored = light.powerState.isOn(),
            frameBuffers = frameBuffers
        )
    }

internal fun Bitmap.paintColorGrid(isLightOn: Boolean, colors: Array<Array<HSBKColor>>) {
    for (j in 0 until height) {
        for (i in 0 until width) {
            val lightness = if (isLightOn) 1f else 0.25f
            // Colors are indexed row first, so colors[j][i] is the cell at x = i, y = j; the grid
            // must be at least as large as the bitmap.
            setPixel(i, j, ColorUtil.hsbkToColor(colors[j][i], 0.25f, lightness))
        }
    }
}

/**
 * Blurs with radius 2, then copies the result into this bitmap pixel by pixel, so anyone holding
 * this instance sees the blurred image.
 */
internal fun Bitmap.applyBlur() {
    ImageUtil.blurBitmap(this, 2)
        .also { bitmap ->
            for (j in 0 until height) {
                for (i in 0 until width) {
                    setPixel(i, j, bitmap.getPixel(i, j))
                }
            }
        }
}

fun List<MultiZoneDevice>.createArrangedTileStates(light: Light, frameBuffers: List<Array<DeviceFrameBuffer>>): List<MultiZoneConfigurationState> =
    createTileStates(light, frameBuffers).layoutTiles()

/**
 * Hands the states to the canvas; null is passed through unchanged.
 */
internal fun setConfigurationStates(tilePositioningCanvas: TilePositioningCanvas, states: List<MultiZoneConfigurationState>?) {
    tilePositioningCanvas.devicePositions = states
}

/**
 * Changes the x and y of the given states in place and returns them sorted by index; prevTileRight
 * and prevTileBottom carry the previous group's edge between lambda calls.
 */
internal fun List<MultiZoneConfigurationState>.layoutTiles(): List<MultiZoneConfigurationState> {
    val xSpace = 0.2f // gap left between neighbouring groups of tiles

    // Groups touching tiles into columns and then rows, closing the gaps between the groups
    var prevTileRight = 0f
    var prevTileBottom = 0.0f
    return sortedBy { it.x }
        .fold(emptyList<MutableList<MultiZoneConfigurationState>>()) { columns, tile ->
            when {
                columns.isEmpty() -> listOf(mutableListOf(tile))
                // Tiles are one unit wide: after sorting by x, a tile whose x lies more than 1
                // past the previous tile's x starts a new group.
                columns.last().last().x + 1 < tile.x -> columns + listOf(mutableListOf(tile))
                else -> {
                    columns.last().add(tile)
                    columns
                }
            }
        }
        .flatMap { devicesInColumn ->
            val adjust = prevTileRight + xSpace
            val minX = devicesInColumn.first().x
            devicesInColumn.forEach { device ->
                device.x = device.x - minX + adjust
            }
            // The last tile has the largest x in its sorted group, so it plus one unit is the
            // group's right edge.
            prevTileRight = devicesInColumn.last().x + 1
            devicesInColumn
        }
        .sortedBy { it.y }
        .fold(emptyList<MutableList<MultiZoneConfigurationState>>()) { rows, tile ->
            when {
                rows.isEmpty() -> listOf(mutableListOf(tile))
                // Rows repeat the same grouping on y, after the x values have already been
                // shifted.
                rows.last().last().y + 1 < tile.y -> rows + listOf(mutableListOf(tile))
                else -> {
                    rows.last().add(tile)
                    rows
                }
            }
        }
        .flatMap { devicesInRow ->
            val offset: Float = prevTileBottom + xSpace
            val minY = devicesInRow.first().y
            devicesInRow.forEach { device ->
                device.y = device.y - minY + offset
            }
            prevTileBottom = 1 + devicesInRow.last().y
            devicesInRow
        }
        .sortedBy { it.index }
}
