/*
 * Declares the store of known lights together with its group manager. Lights are looked up by LUID
 * or by name, and both lookups have nullable results. getLightEntity resolves either a device
 * within a group or a single nullable target. Diagnostics come back as strings.
 */
package com.qualeno.core.entity

/**
 * Storage of known lights. Lights can be looked up by LUID or by a string name and removed by
 * LUID.
 */
interface IDeviceStorage {

    val groupManager: IGroupManager

    fun getLight(deviceID: LUID): Light?

    fun getLight(targetName: String): Light?

    fun getLightEntity(deviceId: LUID, groupId: LUID): LightEntity?

    fun getLightEntity(target: LUID?): LightEntity?

    fun removeLight(deviceID: LUID)

    val allLights: LightCollection

    fun removeAllNonUserDevices()

    fun dumpDiagnostics(): String

    fun nextCachedCloudDeviceInfos(): String
}
