package com.qualeno.core.transport;

import com.qualeno.core.entity.IDeviceStorage;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.MessageHandler;
import com.qualeno.core.transport.rx.ICustomTransport;
import com.qualeno.core.transport.rx.IOutgoingTransport;
import com.qualeno.core.transport.rx.ITransport;

import io.reactivex.Scheduler;

/**
 * Gives access to the UDP and TCP transports, device storage and message handler, and switches
 * LAN, cloud and the network on or off; discovery runs on the given scheduler.
 */
public interface ITransportManager
{
    ITransport getUdpTransport();

    ITransport getTcpTransport();

    IDeviceStorage getDeviceStorage();

    MessageHandler getMessageHandler();

    void startDiscovery(Scheduler scheduler);

    void addCustomTransport(ICustomTransport transport);

    void removeCustomTransport(ICustomTransport transport);

    BrokerConnectionInfo getBrokerConnectionInfo();

    void reconnect();

    void disconnect();

    void setLANEnabled(boolean enabled);

    void setCloudEnabled(boolean enabled);

    void setNetworkEnabled(boolean enabled);

    void resetCloud();

    IOutgoingTransport customTransportForDevice(LUID id);
}
