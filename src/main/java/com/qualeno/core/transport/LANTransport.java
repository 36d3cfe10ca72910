/*
 * Carries protocol messages between the app and the devices behind one gateway over UDP. Outgoing
 * transactions go into a rate-limited queue, which calls back handleMessageTransaction to write
 * each one to the socket. In non-legacy mode the reliability manager then tracks the transaction
 * until an acknowledgement arrives, and it can push resends back through the queue. Incoming
 * datagrams update the last-seen times, register their source as a device and go to the listener,
 * while version and firmware replies decide whether to leave legacy mode. Two timers shared by
 * every instance drive periodic broadcasts, idle probes, device expiry and gateway disconnect on
 * the main looper.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.DeviceCapabilities;
import com.qualeno.core.entity.FirmwareVersion;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.transport.discovery.TransportDescriptor;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.socket.SocketGeneric;
import com.qualeno.core.util.socket.SocketUDP;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

import java.util.HashMap;
import java.util.Set;

public class LANTransport extends Transport implements
        SocketGeneric.SocketDataReceivedListener,
        SocketGeneric.SocketStateListener,
        MessageTransactionRateLimitedQueue.MessageTransactionHandler,
        ReliabilityManager.TransactionResendListener {

    /**
     * A known device is probed with a unicast Get once it has been silent for more than 7 s, and
     * it is dropped after more than 9 s; the check runs on the 2 s device heartbeat.
     */
    private static final long DEVICE_IDLE_TEST = 7000;
    private static final long DEVICE_IDLE_TIMEOUT = 9000;
    private static final long DEVICE_HEARTBEAT_INTERVAL = 2000L;
    private static final int DEVICE_HEARTBEAT_TIMER_FIRED = 0;

    /**
     * The gateway as a whole follows the same scheme on the 5 s heartbeat: after more than 7 s
     * without any datagram a broadcast GetService goes out, and after more than 12 s the transport
     * disconnects.
     */
    private static final long LAN_IDLE_TEST = 7000;
    private static final long LAN_IDLE_TIMEOUT = 12000;
    private static final long LAN_HEARTBEAT_INTERVAL = 5000L;
    private final LUID mGatewayID;
    private static final int HEARTBEAT_TIMER_FIRED = 1;
    /**
     * Static, so one timer of each kind serves all LAN transports; connect creates it on first use
     * and each instance registers itself as a listener.
     */
    static LANTransport.HeartBeatTask mHeartBeat = null;
    static LANTransport.HeartBeatTask mDeviceHearbeat = null;
    /**
     * Holds the time of the last datagram from each source and is read by the device heartbeat; a
     * device with no entry here is never probed or expired there.
     */
    private final HashMap<LUID, Long> mLastSeenTimeStamp = new HashMap<>();
    private static final int DISCONNECT_TRANSPORT = 23456;

    private Long mVid = null;
    private Long mPid = null;
    private FirmwareVersion mHostFirmware = null;
    private FirmwareVersion mWifiFirmware = null;

    /**
     * Holds the wall-clock time of the last parsed datagram from any source and is read by the
     * gateway idle check.
     */
    private long mLastTrafficTimeStamp = 0;

    /**
     * Starts in legacy mode, where transactions are released right after sending instead of
     * waiting for acknowledgements and the queue runs at 5 messages per second. It changes only
     * when checkIfLegacyModeRequired evaluates version and firmware replies.
     */
    private boolean mIsLegacyTransport = true;

    private final ReliabilityManager mReliabilityHandler;

    /**
     * These are messages per second passed to the queue, which turns them into a send period: 5
     * gives 200 ms and 25 gives 40 ms.
     */
    private static final int LEGACY_MESSAGE_RATE = 5;
    private static final int NORMAL_MESSAGE_RATE = 25;
    private static final byte[] BROADCAST_TARGET = new byte[8];

    private final int mPort;
    private final String mHost;


    /**
     * Runs on the main looper, so timer callbacks and listener removal happen on that thread;
     * codes 0 and 1 are the ones given to the two HeartBeatTask instances in connect.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Handler.Message msg) {

            switch (msg.what) {
                case HEARTBEAT_TIMER_FIRED:
                    LANTransport.this.onHeartbeatTimerDidFire();
                    break;
                case DEVICE_HEARTBEAT_TIMER_FIRED:
                    LANTransport.this.onDeviceHeartbeatTimerDidFire();
                    break;
                // Posted by disconnect, so this transport leaves the shared timers on the main
                // thread instead of the caller's thread.
                case DISCONNECT_TRANSPORT:

                    LANTransport.mHeartBeat.removeListener(LANTransport.this);
                    LANTransport.mDeviceHearbeat.removeListener(LANTransport.this);

                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };


    public LUID getGatewayID() {
        return mGatewayID;
    }

    /**
     * Attaches the queue to this transport before starting it, so transactions the queue releases
     * reach handleMessageTransaction. The reliability manager reports resends back to this object.
     */
    private LANTransport(TransportListener listener, LUID gatewayID, String ipAddress, int port, SocketGeneric socket, final ReliabilityManager reliability, MessageTransactionRateLimitedQueue mq) {
        super(listener, socket, null);


        mBuffer = mq;
        mBuffer.setMessageTransactionHandler(this);
        mBuffer.start();

        mReliabilityHandler = new ReliabilityManager(this);
        this.mSocket = socket;

        this.mGatewayID = gatewayID;

        this.mPort = port;
        this.mHost = ipAddress;

        Log.d("Created transport for Device: %s, IP Address: %s, Port: %d", gatewayID, ipAddress, port);
    }

    public LANTransport(TransportListener listener, LUID luid, String ipAddress, int port) {
        this(listener, luid, ipAddress, port, new SocketUDP(ipAddress, port), null, new MessageTransactionRateLimitedQueue(LEGACY_MESSAGE_RATE, false));
    }

    @Override
    public TransportDescriptor.TransportType getType() {
        return TransportDescriptor.TransportType.LAN_UDP;
    }

    @Override
    public void sendMessageTransaction(MessageTransaction msgTx) {

        // The listener hears about the message as soon as it is queued, before any socket write
        // and whatever insertion result the queue returns.
        mBuffer.sendMessage(msgTx);

        onMessageSent(msgTx.getMessage());
    }


    String getHost() {
        return mHost;
    }

    int getPort() {
        return mPort;
    }

    @Override
    public void connect() {

        // The timers are created lazily and shared. The socket listeners are registered before
        // connect so that state changes caused by connect reach onSocketStateChanged.
        if (mHeartBeat == null)
            mHeartBeat = new LANTransport.HeartBeatTask(HEARTBEAT_TIMER_FIRED, LAN_HEARTBEAT_INTERVAL);

        if (mDeviceHearbeat == null)
            mDeviceHearbeat = new LANTransport.HeartBeatTask(DEVICE_HEARTBEAT_TIMER_FIRED, DEVICE_HEARTBEAT_INTERVAL);

        mHeartBeat.addListener(this);
        mDeviceHearbeat.addListener(this);
        mSocket.addConnectionStateListener(this);
        mSocket.addMessageListener(this);

        mSocket.connect();
    }

    @Override
    public void disconnect() {
        // Only the timer unregistration is deferred to the main looper; the socket, the queue and
        // reliability tracking stop at once on the calling thread.
        mHandler.sendEmptyMessage(DISCONNECT_TRANSPORT);
        mSocket.disconnect();
        mBuffer.stop();
        mReliabilityHandler.stop();
    }


    @Override
    public boolean isTransportForDevice(LUID device) {
        return containsDevice(device);
    }

    @Override
    public void handleMessageTransaction(MessageTransaction msgTx) {
        // A cancelled transaction is dropped with no socket write and no return.
        if (!msgTx.isCancelled()) {
            Message msg = msgTx.getMessage();
            byte[] data = msg.toData();
            mSocket.sendData(data);
            // In legacy mode nothing waits for an acknowledgement, so the transaction is released
            // immediately; otherwise the reliability manager keeps it for a possible resend.
            if (!mIsLegacyTransport)
                mReliabilityHandler.handleSentMessage(msgTx);
            else {
                msgTx.forceReturn();
            }
        }
        return;
    }

    /**
     * Caches whichever of vendor/product, host firmware or wifi firmware this reply carries, then
     * re-checks acknowledgement support from all four values, some of which may still be null. A
     * positive check raises the queue to 25 messages per second. The rate is only ever raised
     * here, while mIsLegacyTransport follows the latest result.
     */
    private void checkIfLegacyModeRequired(Message message) {
        if (message.getType() == Protocol.MessageType.DEVICE_STATE_HOST_FIRMWARE) {
            Device.StateHostFirmware payload = ((Device.StateHostFirmwareMessage) message).getPayload();
            mHostFirmware = new FirmwareVersion(payload.getMajorVersion(), payload.getMinorVersion(), payload.getBuild());
        } else if (message.getType() == Protocol.MessageType.DEVICE_STATE_WIFI_FIRMWARE) {
            Device.StateWifiFirmware payload = ((Device.StateWifiFirmwareMessage) message).getPayload();
            mWifiFirmware = new FirmwareVersion(payload.getMajorVersion(), payload.getMinorVersion(), payload.getBuild());
        } else if (message.getType() == Protocol.MessageType.DEVICE_STATE_VERSION) {
            Device.StateVersion payload = ((Device.StateVersionMessage) message).getPayload();
            mVid = payload.getVendor();
            mPid = payload.getProduct();
        }
        boolean isLIFXv2 = DeviceCapabilities.hasSupport(mVid, mPid, mHostFirmware, mWifiFirmware, DeviceCapabilities.MESSAGE_LIFXv1_ACKS);
        if (isLIFXv2) {
            mBuffer.setMessageTransactionRate(NORMAL_MESSAGE_RATE);
        }
        mIsLegacyTransport = !isLIFXv2;
    }

    @Override
    public void onDataReceived(SocketGeneric socketGeneric, byte[] data, String ipAddress, int port) {
        // A datagram that does not parse into a message is ignored and does not count as traffic.
        Message message = Message.createMessage(data, ipAddress, Message.SourceType.LAN);
        if (message != null) {

            // The mode is updated before the rest of the handling, so the acknowledgement check
            // below already sees the new mode.
            if (message.getType() == Protocol.MessageType.DEVICE_STATE_WIFI_FIRMWARE ||
                    message.getType() == Protocol.MessageType.DEVICE_STATE_HOST_FIRMWARE ||
                    message.getType() == Protocol.MessageType.DEVICE_STATE_VERSION)
                checkIfLegacyModeRequired(message);


            {
                // Every parsed message refreshes both idle clocks and registers its source; the
                // listener gets onDeviceAdded only the first time a source appears.
                mLastTrafficTimeStamp = System.currentTimeMillis();

                addDeviceID(message.getSource());

                mLastSeenTimeStamp.put(message.getSource(), mLastTrafficTimeStamp);

                // Service replies, which the gateway idle probe asks for, only refresh the
                // timestamps and are not passed to the listener.
                if (message.getType() != Protocol.MessageType.DEVICE_STATE_SERVICE)
                    onMessageRecieved(message);

                // Acknowledgements still reach the listener above; in non-legacy mode they are
                // also matched against pending transactions.
                if (message.getType() == Protocol.MessageType.DEVICE_ACKNOWLEDGEMENT && !mIsLegacyTransport) {
                    mReliabilityHandler.handleReceivedMessage(message);
                }
            }
        }
    }


    @Override
    public ReliabilityManager.ResendResult resendMessageTransaction(MessageTransaction msgTx) {
        // REPLACED counts as success because a newer transaction for the same key is now waiting.
        // REJECTED means the pool already holds a newer one, so this resend is reported as failed.
        MessageTransactionRateLimitedQueue.InsertionResult result = mBuffer.sendMessage(msgTx);
        ReliabilityManager.ResendResult returnResult = ReliabilityManager.ResendResult.FAILURE;
        switch (result) {
            case INSERTED:
                returnResult = ReliabilityManager.ResendResult.SUCCESS;
                break;
            case REJECTED:
                returnResult = ReliabilityManager.ResendResult.FAILURE;
                break;
            case REPLACED:
                returnResult = ReliabilityManager.ResendResult.SUCCESS;
                break;
        }
        return returnResult;
    }

    @Override
    public void onSocketStateChanged(SocketGeneric socketGeneric, SocketGeneric.SocketState socketState) {
        switch (socketState) {
            case CONNECTED:

                onConnectionStateChanged(TransportState.CONNECTED);

                break;
            case CONNECTING:

                onConnectionStateChanged(TransportState.CONNECTING);

                break;
            case DISCONNECTED:

                // On disconnect every known device is removed, and each removal fires its own
                // onDeviceRemoved.
                onConnectionStateChanged(TransportState.DISCONNECTED);
                removeAllDevices();

                break;
        }
    }




    @Override
    void sendDeviceDiscoveryMessage() {

        // Broadcasts a Get plus version, host firmware and wifi firmware requests to the gateway's
        // site; the last three replies feed checkIfLegacyModeRequired.
        LightDevice.GetMessage getMessage = new LightDevice.GetMessage(new LightDevice.Get());
        getMessage.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0, false);

        sendMessageTransaction(MessageTransaction.obtain(getMessage));

        Device.GetVersionMessage getVersionMessage = new Device.GetVersionMessage(new Device.GetVersion());

        getVersionMessage.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0, false);
        sendMessageTransaction(MessageTransaction.obtain(getVersionMessage));

        Device.GetHostFirmwareMessage getHostFirmwareMessage = new Device.GetHostFirmwareMessage(new Device.GetHostFirmware());

        getHostFirmwareMessage.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0, false);
        sendMessageTransaction(MessageTransaction.obtain(getHostFirmwareMessage));

        Device.GetWifiFirmwareMessage getWifiFirmwareMessage = new Device.GetWifiFirmwareMessage(new Device.GetWifiFirmware());

        getWifiFirmwareMessage.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0, false);
        sendMessageTransaction(MessageTransaction.obtain(getWifiFirmwareMessage));
    }

    final void onHeartbeatTimerDidFire() {

        if (getConnectionState() == TransportState.CONNECTED) {
            LightDevice.GetMessage message = new LightDevice.GetMessage(new LightDevice.Get());
            message.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0, false);
            sendMessageTransaction(MessageTransaction.obtain(message));

            // Version and firmware requests repeat on every beat while still in legacy mode, so
            // support can still be detected if earlier replies were lost.
            if (mIsLegacyTransport) {

                Device.GetVersionMessage getVersionMessage = new Device.GetVersionMessage(new Device.GetVersion());

                getVersionMessage.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0, false);
                sendMessageTransaction(MessageTransaction.obtain(getVersionMessage));

                Device.GetHostFirmwareMessage getHostFirmwareMessage = new Device.GetHostFirmwareMessage(new Device.GetHostFirmware());

                getHostFirmwareMessage.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0, false);
                sendMessageTransaction(MessageTransaction.obtain(getHostFirmwareMessage));

                Device.GetWifiFirmwareMessage getWifiFirmwareMessage = new Device.GetWifiFirmwareMessage(new Device.GetWifiFirmware());

                getWifiFirmwareMessage.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0, false);
                sendMessageTransaction(MessageTransaction.obtain(getWifiFirmwareMessage));

            }

            // Example: last traffic 8 s ago gives 8000 ms, which is inside 7000..12000, so a
            // GetService probe goes out. At 13 s the transport disconnects, and at exactly 7000 or
            // 12000 neither happens.
            long idleTime = System.currentTimeMillis() - mLastTrafficTimeStamp;

            if (idleTime > LAN_IDLE_TEST && idleTime < LAN_IDLE_TIMEOUT) {
                Device.GetServiceMessage getService = new Device.GetServiceMessage(new Device.GetService());
                getService.setHeader(BROADCAST_TARGET, mGatewayID.getSite(), true, 0, false);
                sendMessageTransaction(MessageTransaction.obtain(getService));
            } else if (idleTime > LAN_IDLE_TIMEOUT) {
                disconnect();
            }
        }
    }

    final void onDeviceHeartbeatTimerDidFire() {
        if (getConnectionState() == TransportState.CONNECTED) {
            // Works on a copy of the device set, so calling removeDeviceID inside the loop does
            // not disturb the iteration.
            Set<LUID> deviceIDs = this.getDeviceIDs();
            for (LUID device : deviceIDs) {
                Long lastSeenTime = mLastSeenTimeStamp.get(device);
                if (lastSeenTime != null) {
                    long idleTime = System.currentTimeMillis() - lastSeenTime;
                    // Example: a device last seen 8 s ago gets a unicast Get, one seen 10 s ago is
                    // removed and reported to the listener, and one seen exactly 9 s ago is left
                    // alone this round.
                    if (idleTime > DEVICE_IDLE_TEST && idleTime < DEVICE_IDLE_TIMEOUT) {
                        LightDevice.GetMessage message = new LightDevice.GetMessage(new LightDevice.Get());
                        message.setHeader(device);
                        sendMessageTransaction(MessageTransaction.obtain(message));
                    } else if (idleTime > DEVICE_IDLE_TIMEOUT) {
                        removeDeviceID(device);
                    }
                }
            }
        }
    }
}
