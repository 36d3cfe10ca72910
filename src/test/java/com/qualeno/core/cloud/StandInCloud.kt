package com.qualeno.core.cloud

import com.qualeno.core.auth.CloudConfigurationStore
import com.qualeno.core.auth.DefaultConfigurationStore
import stubs.cloud.CloudStandIn
import java.io.File
import java.nio.file.Files

/**
 * The cloud stand-in for a test class, and the app's configuration store with the cloud_endpoint,
 * broker_host and broker_port settings pointed at it (as LifxService reads them into its store).
 */
object StandInCloud {
    val cloud: CloudStandIn by lazy {
        CloudStandIn.trustOnThisHost()
        CloudStandIn(0)
    }

    private val keyStore = File(Files.createTempDirectory("cloud").toFile(), "key_store").path

    fun store(): CloudConfigurationStore =
        object : CloudConfigurationStore by DefaultConfigurationStore(cloud.endpoint(), cloud.brokerHost()) {
            override fun getBrokerPort() = cloud.brokerPort()
            override fun getKeyStorePath() = keyStore
        }
}
