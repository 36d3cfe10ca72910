/*
 * Turns a device's host and Wi-Fi firmware state into a FirmwareVersion, built from each state's
 * major version, minor version and build fields.
 */
package com.qualeno.core.extensions

import com.qualeno.core.entity.FirmwareVersion
import com.qualeno.core.structle.Device

fun Device.StateHostFirmware.toFirmwareVersion(): FirmwareVersion {
    return FirmwareVersion(majorVersion, minorVersion, build)
}

fun Device.StateWifiFirmware.toFirmwareVersion(): FirmwareVersion {
    return FirmwareVersion(majorVersion, minorVersion, build)
}
