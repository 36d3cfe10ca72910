/*
 * Supplies a fixed set of cloud services for tests: every dependency defaults to a test
 * implementation and the account id defaults to a fresh unique LUID, and any of them can be passed
 * in instead.
 */
package com.qualeno.core

import com.qualeno.core.auth.CloudConfigurationStore
import com.qualeno.core.cloud.ICloudDeviceRegistrationService
import com.qualeno.core.cloud.ICloudServices
import com.qualeno.core.cloud.retrofit.RemoteCloudDeviceService
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.scheduling.IScheduleManager

class TestCloudServices(
    override var accountId: LUID = LUID.createUniqueLUID(),
    override val cloudConfigurationStore: CloudConfigurationStore = TestCloudConfigurationStore(),
    override val deviceService: RemoteCloudDeviceService = TestDeviceService(),
    override val scheduleManager: IScheduleManager = TestScheduleManager(),
    override val cloudDeviceRegistrationService: ICloudDeviceRegistrationService = TestICDRegistralitionService()
) : ICloudServices {

    /**
     * A constant literal; it does not come from cloudConfigurationStore.
     */
    override val authenticationKey: String = "token"
    var _cloudDeviceRegistrationService: ICloudDeviceRegistrationService? = null
}
