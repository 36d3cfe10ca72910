/*
 * Declares a single access point for cloud state: a nullable account id, the auth key string, and
 * the configuration store, device registration, remote device and schedule services that callers
 * obtain through it instead of building their own.
 */
package com.qualeno.core.cloud

import com.qualeno.core.auth.CloudConfigurationStore
import com.qualeno.core.cloud.retrofit.RemoteCloudDeviceService
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.scheduling.IScheduleManager

/**
 * Gives access to the account id, the auth key, and the cloud-backed stores and services built on
 * them.
 */
interface ICloudServices {
    val accountId: LUID?

    val authenticationKey: String

    val cloudConfigurationStore: CloudConfigurationStore

    val cloudDeviceRegistrationService: ICloudDeviceRegistrationService

    val deviceService: RemoteCloudDeviceService

    val scheduleManager: IScheduleManager
}
