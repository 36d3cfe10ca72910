/*
 * Lets a CustomTransport be handled as a Transport: sends and disconnects are forwarded to it, and
 * its state field is reported as the connection state. It is built with no socket or targets, and
 * connect and discovery do nothing here; the transport manager serves as both the listener and the
 * discovery listener.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.transport.discovery.DiscoveryListener;
import com.qualeno.core.transport.discovery.TransportDescriptor;
import com.qualeno.core.util.Log;

class TransportProxy extends Transport {

    final CustomTransport customTransport;

    DiscoveryListener discoveryListener;

    TransportProxy(CustomTransport customTransport, TransportManager transportManager) {
        super(transportManager, null, null);
        this.customTransport = customTransport;
        this.discoveryListener = transportManager;
    }

    @Override
    void sendMessageTransaction(MessageTransaction transaction) {
        customTransport.sendMessageTransaction(transaction);
        // The send is recorded only after the custom transport has accepted the transaction.
        onMessageSent(transaction.getMessage());
    }

    @Override
    boolean isTransportForDevice(LUID device) {
        // Debug trace of the membership check; the result comes from containsDevice.
        Log.d("%s in %s ? %b", device, getDeviceIDs(), getDeviceIDs().contains(device));
        return containsDevice(device);
    }

    @Override
    TransportDescriptor.TransportType getType() {
        return TransportDescriptor.TransportType.CUSTOM;
    }

    @Override
    void connect() {
    }

    @Override
    void disconnect() {
        this.customTransport.disconnect();
    }

    @Override
    protected TransportState getConnectionState() {
        return customTransport.state;
    }

    @Override
    void sendDeviceDiscoveryMessage() {
    }

    CustomTransport getCustomTransport() {
        return customTransport;
    }
}
