/*
 * Transport manager stub for tests: every control call is a no-op, no device has a custom
 * transport, and custom transports passed in are not kept. The UDP and TCP transports are two
 * separate TestTransport instances, so a test can feed each one incoming messages and inspect what
 * was sent through it. The message handler is built once, from the group manager of the storage
 * passed to the constructor.
 */
package com.qualeno.core

import com.qualeno.core.entity.IDeviceStorage
import com.qualeno.core.entity.LUID
import com.qualeno.core.transport.BrokerConnectionInfo
import com.qualeno.core.transport.ITransportManager
import com.qualeno.core.transport.rx.ICustomTransport
import com.qualeno.core.transport.rx.IOutgoingTransport
import com.qualeno.core.transport.rx.ITransport

import io.reactivex.Scheduler

class TestTransportManager(override val deviceStorage: IDeviceStorage) : ITransportManager {
    override fun customTransportForDevice(device: LUID): IOutgoingTransport? {
        return null
    }

    override fun startDiscovery(scheduler: Scheduler) {
    }

    override fun setLANEnabled(enabled: Boolean) {
    }

    override fun setCloudEnabled(enabled: Boolean) {
    }

    override fun setNetworkEnabled(enabled: Boolean) {
    }

    override fun resetCloud() {
    }

    override fun reconnect() {
    }

    override fun disconnect() {
    }

    override val udpTransport: ITransport = TestTransport()
    override val tcpTransport: ITransport = TestTransport()
    override val messageHandler = com.qualeno.core.entity.MessageHandler(deviceStorage.groupManager)
    override val brokerConnectionInfo: BrokerConnectionInfo
        get() = BrokerConnectionInfo(false, "");

    override fun addCustomTransport(transport: ICustomTransport) {
    }

    override fun removeCustomTransport(transport: ICustomTransport) {
    }


}
