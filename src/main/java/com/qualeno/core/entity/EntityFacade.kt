/*
 * Bundles storage, group, transport and cloud services; createDevice hands it and its
 * transportManager to new ReactiveLights.
 */
package com.qualeno.core.entity

import com.qualeno.core.cloud.ICloudServices
import com.qualeno.core.transport.ITransportManager

open class EntityFacade(
        val deviceManager: IDeviceStorage,
        val groupManager: IGroupManager,
        val transportManager: ITransportManager,
        val cloudServices: ICloudServices
) {

}
