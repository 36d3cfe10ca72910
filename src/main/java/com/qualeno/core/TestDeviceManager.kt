/*
 * Stub device storage for tests: every light lookup returns null, removals do nothing, and both
 * text queries return empty strings. The light collection starts empty and nothing here adds to
 * it. Its group manager defaults to a new TestGroupManager, which TestLight hands on to its entity
 * facade.
 */
package com.qualeno.core

import com.qualeno.core.entity.IDeviceStorage
import com.qualeno.core.entity.IGroupManager
import com.qualeno.core.entity.LightEntity

class TestDeviceManager(override val groupManager:IGroupManager = TestGroupManager()): IDeviceStorage {
    override fun dumpDiagnostics(): String {
        return ""
    }

    override val allLights: com.qualeno.core.entity.LightCollection =
        com.qualeno.core.entity.LightCollection()

    override fun getLight(stringId: String): com.qualeno.core.entity.Light? {
        return null;
    }

    override fun getLight(id: com.qualeno.core.entity.LUID): com.qualeno.core.entity.Light? {
        return null;
    }

    override fun getLightEntity(luid: com.qualeno.core.entity.LUID?): com.qualeno.core.entity.LightEntity? {
        // Both getLight overloads return null here, so this yields null whether or not a LUID is
        // given.
        return (if (luid != null) this.getLight(luid) else null) as LightEntity?;
    }

    override fun getLightEntity(locationId: com.qualeno.core.entity.LUID, entityId: com.qualeno.core.entity.LUID): com.qualeno.core.entity.LightEntity? {
        return null;
    }

    override fun removeLight(id: com.qualeno.core.entity.LUID) {

    }

    override fun removeAllNonUserDevices() {
    }

    override fun nextCachedCloudDeviceInfos(): String {

        return ""
    }

}
