/*
 * Builds and wires the cloud-facing services for one configuration store. One OkHttpClient and one
 * CloudRequestManager are created here and shared by the managers. The invalid-token listener goes
 * both to that client's interceptor and to the request manager. Account id and authentication key
 * are not stored here; they are read through to the authentication manager.
 */
package com.qualeno.core.cloud

import com.qualeno.core.auth.CloudAuthenticationManager
import com.qualeno.core.auth.CloudConfigurationStore
import com.qualeno.core.cloud.retrofit.InvalidateTokenOnUnauthorizedInterceptor
import com.qualeno.core.cloud.retrofit.RemoteCloudDeviceService
import com.qualeno.core.cloud.retrofit.RemoteCloudDeviceServiceImpl
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.scenes.SceneManager
import com.qualeno.core.entity.scheduling.ScheduleManager
import okhttp3.OkHttpClient

class CloudServices(override val cloudConfigurationStore: CloudConfigurationStore,
                    invalidTokenListener: CloudRequestManager.InvalidAuthTokenListener
) : ICloudServices {

    val httpClient: OkHttpClient
    val requestManager: CloudRequestManager
    override val scheduleManager: ScheduleManager

    override val deviceService: RemoteCloudDeviceService
    val sceneManager: SceneManager
    val contentManager: CloudContentManager
    val serialLog: CloudLog

    /**
     * The getter reads authenticationManager on every access, so the value follows that manager
     * rather than a copy taken at construction.
     */
    override val accountId: LUID?
        get() = authenticationManager.accountID

    override val authenticationKey: String
        get() = authenticationManager.authenticationKey

    override val cloudDeviceRegistrationService: ICloudDeviceRegistrationService
    val authenticationManager: CloudAuthenticationManager

    init {
        // This client is passed to deviceService and sceneManager, so unauthorized responses on
        // their requests reach the same listener as those sent through requestManager.
        httpClient = OkHttpClient.Builder()
                .addInterceptor(InvalidateTokenOnUnauthorizedInterceptor(invalidTokenListener))
                .build()


        requestManager = CloudRequestManager(cloudConfigurationStore, invalidTokenListener)
        scheduleManager = ScheduleManager(requestManager)
        // The device service uses the store's endpoint and the shared client directly instead of
        // going through requestManager.
        deviceService = RemoteCloudDeviceServiceImpl(cloudConfigurationStore.endpoint, httpClient)
        sceneManager = SceneManager(requestManager, httpClient)
        contentManager = CloudContentManager(requestManager)
        serialLog = CloudLog(requestManager)
        cloudDeviceRegistrationService = CloudDeviceRegistrationService(requestManager)
        authenticationManager = CloudAuthenticationManager(requestManager)

    }
}
