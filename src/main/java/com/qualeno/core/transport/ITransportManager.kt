/*
 * Declares the contract only, and no behaviour is fixed here. Callers can register or remove extra
 * ICustomTransport instances and can ask for a device's outgoing transport by LUID.
 */
package com.qualeno.core.transport

import com.qualeno.core.entity.IDeviceStorage
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.MessageHandler
import com.qualeno.core.transport.rx.ICustomTransport
import com.qualeno.core.transport.rx.IOutgoingTransport
import com.qualeno.core.transport.rx.ITransport

import io.reactivex.Scheduler

/**
 * Gives access to the UDP and TCP transports, device storage and message handler, and switches
 * LAN, cloud and the network on or off; discovery runs on the given scheduler.
 */
interface ITransportManager
{
    val udpTransport: ITransport

    val tcpTransport: ITransport

    val deviceStorage: IDeviceStorage

    val messageHandler: MessageHandler

    fun startDiscovery(scheduler: Scheduler)

    fun addCustomTransport(transport: ICustomTransport)

    fun removeCustomTransport(transport: ICustomTransport)

    val brokerConnectionInfo: BrokerConnectionInfo

    fun reconnect()

    fun disconnect()

    fun setLANEnabled(enabled: Boolean)

    fun setCloudEnabled(enabled: Boolean)

    fun setNetworkEnabled(enabled: Boolean)

    fun resetCloud()

    // The result is nullable, so callers must handle a device with no matching transport.
    fun customTransportForDevice(id: LUID): IOutgoingTransport?
}
