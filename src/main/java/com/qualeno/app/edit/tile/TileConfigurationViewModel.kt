package com.qualeno.app.edit.tile

import android.databinding.BaseObservable
import android.databinding.Bindable
import com.qualeno.app.controller.MultiZoneViewModel
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.MultiZoneDevice
import com.qualeno.extensions.isOn

class TileConfigurationViewModel(
        private val light: Light,
        private val arranged: Boolean = false)
    : BaseObservable(), MultiZoneViewModel {

    /**
     * Built once from the light's device chain. The arranged flag picks the layout builder here
     * and on every rebuild.
     */
    private var configurationStates: List<MultiZoneConfigurationState> =
            if (arranged) {
                createArrangedTileStates(
                        tiles = light.deviceChain,
                        light = light,
                        frame0List = light.chainFrameBuffers
                )
            } else {
                createTileStates(
                        tiles = light.deviceChain,
                        light = light,
                        frame0List = light.chainFrameBuffers
                )
            }

    override val zoneConfigurations: List<MultiZoneConfigurationState>
        @Bindable get() = configurationStates

    fun setConfigurationStates(value: List<MultiZoneConfigurationState>) {
        configurationStates = value
        // 16 is the data binding property id notified for the configuration list
        notifyPropertyChanged(16)
    }

    override fun removeLight(target: Light){
        // update tile positions from the device chain
        if(zoneConfigurations.size != target.deviceChain.size){
            setConfigurationStates(
                    if (arranged) {
                        createArrangedTileStates(
                                tiles = light.deviceChain,
                                light = light,
                                frame0List = light.chainFrameBuffers
                        )
                    } else {
                        createTileStates(
                                tiles = light.deviceChain,
                                light = light,
                                frame0List = light.chainFrameBuffers
                        )
                    }
            )
        }
        else{
            target.deviceChain.forEachIndexed { index, device ->
                zoneConfigurations[index].x = (device as MultiZoneDevice).userPositioning.xPosition
                // Y is stored with its sign flipped, so a device y of 2 becomes -2.
                zoneConfigurations[index].y = (device as MultiZoneDevice).userPositioning.yPosition * -1
                zoneConfigurations[index].gravity = device.userPositioning.gravityVector
            }

            if (arranged) {
                // the states were updated in place, so lay them out again
                layoutTiles(zoneConfigurations)
            }

            // The list reference did not change, so bound views must be told explicitly.
            notifyPropertyChanged(16)
        }
    }

    override fun addLight(target: Light) {
        //color tiles via light state
        if(zoneConfigurations.size != target.deviceChain.size){
            setConfigurationStates(
                    if (arranged) {
                        createArrangedTileStates(
                                tiles = light.deviceChain,
                                light = light,
                                frame0List = light.chainFrameBuffers
                        )
                    } else {
                        createTileStates(
                                tiles = light.deviceChain,
                                light = light,
                                frame0List = light.chainFrameBuffers
                        )
                    }
            )
        }
        else{
            for (zoneIndex in target.deviceChain.indices) {
                // Tiles without frame buffer data keep their current colors.
                if(!light.chainFrameBuffers.isEmpty() && !light.chainFrameBuffers[zoneIndex].isEmpty()){
                    paintColorGrid(
                            zoneConfigurations[zoneIndex].colors4,
                            isOn(target.powerState),
                            light.chainFrameBuffers[zoneIndex][0].colors)
                    // Blur runs after painting so it works on the freshly painted grid.
                    applyBlur(zoneConfigurations[zoneIndex].colors4)
                }
            }
            notifyPropertyChanged(16)
        }
    }

}
