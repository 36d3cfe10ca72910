package com.qualeno.core.entity;

/**
 * Storage of known lights. Lights can be looked up by LUID or by a string name and removed by
 * LUID.
 */
public interface IDeviceStorage {

    IGroupManager getGroupManager();

    Light getLight(LUID deviceID);

    Light getLight(String targetName);

    LightEntity getLightEntity(LUID deviceId, LUID groupId);

    LightEntity getLightEntity(LUID target);

    void removeLight(LUID deviceID);

    LightCollection getAllLights();

    void removeAllNonUserDevices();

    String dumpDiagnostics();

    String nextCachedCloudDeviceInfos();
}
