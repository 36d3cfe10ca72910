package com.qualeno.ota

/**
 * Firmware of one device before and after an update, for the mesh (host) and wifi chips: as the
 * updater's native code reports it in LifxAndroidOTAUpdater.Status.
 */
class LifxAndroidOTADeviceStatus(
        val currentMeshFirmwareID: Int, val currentMeshFirmwareRevision: Int, val currentMeshVendorID: Int, val currentMeshProductID: Int,
        val currentMeshBaseAddr: Long, val currentMeshCRC32: Long, val currentMeshSize: Long,
        val updateMeshFirmwareID: Int, val updateMeshFirmwareRevision: Int, val updateMeshVendorID: Int, val updateMeshProductID: Int,
        val updateMeshBaseAddr: Long, val updateMeshCRC32: Long, val updateMeshSize: Long,
        val currentWifiFirmwareID: Int, val currentWifiFirmwareRevision: Int, val currentWifiVendorID: Int, val currentWifiProductID: Int,
        val currentWifiBaseAddr: Long, val currentWifiCRC32: Long, val currentWifiSize: Long,
        val updateWifiFirmwareID: Int, val updateWifiFirmwareRevision: Int, val updateWifiVendorID: Int, val updateWifiProductID: Int,
        val updateWifiBaseAddr: Long, val updateWifiCRC32: Long, val updateWifiSize: Long
)
