/*
 * Presents one light as a single-row multizone configuration for the MultiZoneViewModel interface.
 * The constructor makes an eight-wide placeholder row; addLight rebuilds the state from the
 * target's zone count and power state and paints its zone colours, while removeLight only changes
 * the width. The BEAM or STRIP type always follows the constructor light's product id, not the
 * target passed in.
 */
package com.qualeno.app.controller

import android.databinding.BaseObservable

import com.qualeno.app.edit.tile.MultiZoneConfigurationState
import com.qualeno.app.edit.tile.MultiZoneProductType
import com.qualeno.app.edit.tile.paintColorGrid
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.MultiZoneDevice
import com.qualeno.core.entity.TileDeviceUserPositioning
import com.qualeno.core.model.PowerState
import com.qualeno.extensions.isOn

class StripViewModel(private val light: Light) : BaseObservable(), MultiZoneViewModel
{
    private var configState: MultiZoneConfigurationState

    // Wraps the current state in a new one-item list on each read, so it reflects any rebuild by
    // addLight.
    override val zoneConfigurations: List<MultiZoneConfigurationState>
        get() = listOf(configState)

    init
    {
        configState = MultiZoneConfigurationState(MultiZoneDevice().apply {
            index = 0
            height = 1
            width = 8
            supportedFrameBufferCount = 1
            userPositioning = TileDeviceUserPositioning(90, 1f, 1f)
        }, true, listOf(), if (light.productId == 38L) MultiZoneProductType.BEAM else MultiZoneProductType.STRIP)
    }

    override fun addLight(target: Light)
    {
        configState = MultiZoneConfigurationState(MultiZoneDevice().apply {
            index = 0
            height = 1
            supportedFrameBufferCount = 1
            width = target.lightZones.count.toInt()
            userPositioning = TileDeviceUserPositioning(90, 1f, 1f)
        }, target.powerState == PowerState.ON, listOf(), if (light.productId == 38L) MultiZoneProductType.BEAM else MultiZoneProductType.STRIP)

        // The zone colours are wrapped as a single row, matching the height of 1 set above.
        configState.colors4.paintColorGrid(target.powerState.isOn(), arrayOf(target.lightZones.colors.toTypedArray()))
    }

    override fun removeLight(target: Light)
    {
        // Only the width follows the target; colours and power state stay as addLight left them.
        configState.tile.width = target.lightZones.count.toInt()
    }
}
