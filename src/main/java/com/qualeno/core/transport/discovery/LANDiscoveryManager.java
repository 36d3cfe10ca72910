package com.qualeno.core.transport.discovery;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.socket.SocketGeneric;
import com.qualeno.core.util.socket.SocketUDP;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class LANDiscoveryManager implements SocketGeneric.SocketDataReceivedListener, SocketGeneric.SocketStateListener {

    public static final byte[] LIFX_BROADCAST_TARGET = new byte[8];
    public static final byte[] LIFX_BROADCAST_SITE = new byte[6];

    private final static int LIFX_DISCOVERY_PORT = 56700;
    private final static String DISCOVERY_IP_ADDRESS = "255.255.255.255";

    private final static int DISCOVERY_BROADCAST_FREQUENCY = 5000;

    SocketGeneric mSocket;
    /**
     * Gates both reconnect scheduling and the reporting of received replies; cleared by disable
     * and by disconnect.
     */
    boolean mIsEnabled;

    private Timer mDiscoveryTask;
    private Timer mReconnectTask;
    private DiscoveryListener mLanDiscoveryListener;

    public LANDiscoveryManager(DiscoveryListener listener) {
        mLanDiscoveryListener = listener;
        mIsEnabled = true;
        connect();
    }

    /**
     * Disconnects discovery, and prevents discovery from issuing reconnects.
     */
    public void disable() {
        if (mIsEnabled) {
            Log.d("LAN Discovery was disabled.");
            mIsEnabled = false;
            disconnect();
            destroyReconnectProcess();
        }
    }

    /** Re-enables discovery */
    public void enable() {
        if (!mIsEnabled) {
            Log.d("Enabled LAN Discovery");
            mIsEnabled = true;
            // No socket is opened here; only the reconnect timer is started, first running after
            // 300 ms.
            startReconnectProcess();
        }
    }

    private synchronized void disconnect() {
        // Clearing the flag before the teardown makes startReconnectProcess refuse to schedule
        // from here on.
        mIsEnabled = false;
        destroyDiscoveryProcess();
        destroyReconnectProcess();
        disconnectFromSocket();
    }

    private void destroyDiscoveryProcess() {
        if (mDiscoveryTask != null) {
            mDiscoveryTask.cancel();
            mDiscoveryTask.purge();
            mDiscoveryTask = null;
        }
    }

    private synchronized void disconnectFromSocket() {
        destroyDiscoveryProcess();
        if (mSocket != null) {
            // Listeners are removed before disconnect, so any later state change from this socket,
            // such as a DISCONNECTED that would start the reconnect timer, no longer reaches this
            // manager.
            mSocket.removeConnectionStateListener(LANDiscoveryManager.this);
            mSocket.removeMessageListener(LANDiscoveryManager.this);
            mSocket.disconnect();
            mSocket = null;
        }
    }

    final synchronized void connect() {
        mSocket = new SocketUDP(DISCOVERY_IP_ADDRESS, LIFX_DISCOVERY_PORT);
        mSocket.addConnectionStateListener(LANDiscoveryManager.this);
        mSocket.addMessageListener(LANDiscoveryManager.this);
        mSocket.connect();
    }

    private void startDiscoveryProcess() {
        if (mDiscoveryTask == null){
            mDiscoveryTask = new Timer();
            // A delay of 0 sends the first broadcast at once; the null check keeps a single timer
            // if CONNECTED arrives twice.
            mDiscoveryTask.schedule(new DiscoveryTask(this), 0, DISCOVERY_BROADCAST_FREQUENCY);
        }
    }

    private void startReconnectProcess() {
        // Requires mIsEnabled, so a socket drop after disable starts no reconnects; runs after 300
        // ms, then every 3000 ms at a fixed rate.
        if (mIsEnabled && mReconnectTask == null) {
            mReconnectTask = new Timer();
            mReconnectTask.scheduleAtFixedRate(new ReconnectTask(this), 300, 3000);
        }
    }

    private void destroyReconnectProcess() {
        if (mReconnectTask != null) {
            mReconnectTask.cancel();
            if (mReconnectTask != null) {
                mReconnectTask.purge();
                mReconnectTask = null;
            }
        }
    }

    @Override
    public void onSocketStateChanged(SocketGeneric socket, SocketGeneric.SocketState socketState) {
        switch (socketState) {
            case CONNECTED:
                Log.d("Discovery is connected");
                // Reconnect attempts stop as soon as the socket is up.
                destroyReconnectProcess();
                startDiscoveryProcess();
                eagerlyRequestDeviceState();
                break;
            case DISCONNECTED:
                Log.d("Discovery is down");
                disconnectFromSocket();
                destroyDiscoveryProcess();
                startReconnectProcess();
                break;
        }
    }

    private void eagerlyRequestDeviceState() {
        List<Message> messages = new ArrayList<>();
        messages.add(new Device.GetGroupMessage(new Device.GetGroup()));
        messages.add(new Device.GetLocationMessage(new Device.GetLocation()));
        messages.add(new Device.GetOwnerMessage(new Device.GetOwner()));
        messages.add(new Device.GetWifiFirmwareMessage(new Device.GetWifiFirmware()));
        messages.add(new Device.GetHostFirmwareMessage(new Device.GetHostFirmware()));
        messages.add(new Device.GetVersionMessage(new Device.GetVersion()));
        for (Message message : messages) {
            // Each query is addressed to LUID.BROADCAST on the broadcast socket, so device details
            // are requested right after connecting rather than after a discovery round.
            message.setHeader(LUID.BROADCAST, false, true);
            mSocket.sendData(message.toData());
        }
    }

    @Override
    public void onDataReceived(SocketGeneric socket, byte[] data, String host, int port) {
        // Data that cannot be parsed gives null and is dropped; only state-service replies that
        // arrive while enabled are handled.
        Message message = Message.createMessage(data, host, Message.SourceType.LAN);
        if (message != null) {
            if (mIsEnabled && message.getType() == Protocol.MessageType.DEVICE_STATE_SERVICE) {
                final Device.Service service = ((Device.StateService) message.getPayload()).getService();
                if (service != null) {
                    switch (service) {
                        case UDP:
                            // The descriptor uses the host and port the reply came from, plus the
                            // reply's source value.
                            TransportDescriptor descriptor = new TransportDescriptor(
                                    TransportDescriptor.TransportType.LAN_UDP, host, port, message.getSource());
                            mLanDiscoveryListener.onDiscovered(descriptor);
                            // Intentional fall through to also report the message.
                        case OTA:
                            // Reached by fall-through for UDP and directly for OTA, so both report
                            // the message; any other service is ignored.
                            mLanDiscoveryListener.onDiscovered(message);
                            break;
                    }
                }
            }
        }
    }
}
