/*
 * Copies one tile's reported state into a mutable device record. Numeric fields become Int, the
 * firmware becomes a FirmwareVersion, and the accelerometer reading is turned into an orientation.
 * mapValues must run before any lateinit field is read, or that read throws. It returns the same
 * instance, so it can be chained onto construction.
 */
package com.qualeno.core.entity

import com.qualeno.core.extensions.toFirmwareVersion
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.Tile

class MultiZoneDevice {
    /**
     * -1 marks a record whose index has not yet been set by mapValues.
     */
    var index: Int = -1
    lateinit var userPositioning: TileDeviceUserPositioning
    var width: Int = 0
    var height: Int = 0
    var supportedFrameBufferCount: Int = 0
    lateinit var deviceVersion: Device.StateVersion
    lateinit var firmwareVersion: FirmwareVersion
    lateinit var acceleration: TileAccelerationMeasurement
    lateinit var orientation: Orientation

    fun mapValues(
        index: Int,
        stateTileDevice: Tile.StateDevice
    ): MultiZoneDevice {
        this.index = index
        userPositioning = TileDeviceUserPositioning(stateTileDevice.userGravityVector, stateTileDevice.userX, stateTileDevice.userY)
        width = stateTileDevice.width.toInt()
        height = stateTileDevice.height.toInt()
        supportedFrameBufferCount = stateTileDevice.supportedFrameBufferCount.toInt()
        deviceVersion = stateTileDevice.deviceVersion
        firmwareVersion = stateTileDevice.firmware.toFirmwareVersion()
        acceleration = TileAccelerationMeasurement(stateTileDevice.accelMeas.x.toInt(), stateTileDevice.accelMeas.y.toInt(), stateTileDevice.accelMeas.z.toInt())
        // Orientation is copied once here, so it does not follow a later reassignment of
        // acceleration.
        orientation = acceleration.orientation

        return this
    }
}
