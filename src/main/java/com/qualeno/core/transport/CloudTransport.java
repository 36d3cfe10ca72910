/*
 * Runs a transport over a secure TCP socket to a cloud broker: it connects, authenticates with a
 * hex key, then discovers and tracks devices reached through the broker. Outgoing transactions
 * pass through a rate-limited queue whose handler writes them to the socket and hands them to a
 * reliability manager that can queue them again. Incoming socket data is parsed and routed by
 * message type: an auth-key reply triggers a WAN get, and a broker WAN state of CONNECTED resets
 * the retry count, broadcasts a device get and starts the heartbeat. Reconnect, keep-alive and
 * heartbeat timers run on their own threads, and heartbeat ticks are posted to the main looper
 * before device timestamps are checked.
 */
package com.qualeno.core.transport;

import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.cloud.CloudCertificateTrustManager;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Protocol;
import com.qualeno.core.structle.Wan;
import com.qualeno.core.transport.discovery.TransportDescriptor;
import com.qualeno.core.util.ByteUtil;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.socket.SocketGeneric;
import com.qualeno.core.util.socket.SocketSecureTCP;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CloudTransport extends Transport implements MessageTransactionRateLimitedQueue.MessageTransactionHandler,
        ReliabilityManager.TransactionResendListener, SocketGeneric.SocketDataReceivedListener,
        SocketGeneric.SocketStateListener {
    private static final long DEVICE_HEARTBEAT_INTERVAL = 4000L;
    /**
     * A device last heard from more than 7000 ms ago but less than 12000 ms ago is polled with a
     * get, one heard from more than 12000 ms ago is dropped, and these checks run every 4000 ms.
     */
    private static final long DEVICE_IDLE_TEST = 7000L;
    private static final long DEVICE_IDLE_TIMEOUT = 12000;
    /**
     * Socket drops schedule a reconnect only while the attempt count is below this; disconnect()
     * sets the count to this value so that its own socket drop is reported instead of retried.
     */
    private static final int CONNECTION_RETRY_COUNT_MAX = 3;
    private static final int DEVICE_HEARTBEAT_TIMER_FIRED = 0;
    /**
     * Zero-filled target and site used in the header of broadcast device gets.
     */
    private final static byte[] BROADCAST_TARGET = new byte[8];
    private final static byte[] BROADCAST_SITE = new byte[6];
    private String mHostName;
    private Timer mReconnectTimer;
    private Timer mKeepAliveTimer;
    private Timer mDeviceHeartBeatTimer;
    private String mAuthenticationKey;
    private int mConnectionAttemptCount = 0;
    /**
     * Milliseconds at which each device was last heard from; updated on every device-sourced
     * message and read by the heartbeat.
     */
    private final HashMap<LUID, Long> mLastSeenTimeStamp = new HashMap<LUID, Long>();
    /**
     * Heartbeat ticks arrive on a Timer thread; this handler moves the device checks onto the main
     * looper.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(com.qualeno.core.util.thread.Message msg) {
            switch (msg.what) {
                case DEVICE_HEARTBEAT_TIMER_FIRED:
                    onDeviceHeartbeatTimerDidFire();
                    break;
            }
        }
    };
    private final ReliabilityManager mReliabilityHandler = new ReliabilityManager(this);

    /**
     * The queue is given this object as its handler and started before anything can be sent;
     * initial targets are stamped as seen now, so the heartbeat treats them as fresh.
     */
    CloudTransport(TransportListener listener, SocketGeneric socket, List<LUID> targets) {
        super(listener, socket, targets);
        mBuffer = new MessageTransactionRateLimitedQueue(5, true);
        mBuffer.setMessageTransactionHandler(this);
        mBuffer.start();
        initialiseLastSeenTimeStamps(targets);
    }

    private void initialiseLastSeenTimeStamps(List<LUID> targets) {
        long currentTime = System.currentTimeMillis();
        for (LUID target : targets) {
            mLastSeenTimeStamp.put(target, currentTime);
        }
    }

    /**
     * Key managers come from the configuration store; connect() does nothing until the
     * authentication key set here is non-null.
     */
    public CloudTransport(
            TransportListener listener, String authenticationKey, String host, int port, CloudConfigurationStore store, List<LUID> targets) {
        this(listener, new SocketSecureTCP(
                host, port, CloudCertificateTrustManager.loadKeyManagers(store)), targets);
        mAuthenticationKey = authenticationKey;
        mHostName = host;
    }

    @Override
    void sendMessageTransaction(MessageTransaction transaction) {
        mBuffer.sendMessage(transaction);
        onMessageSent(transaction.getMessage());
    }

    String getHost() {
        return mHostName;
    }

    @Override
    boolean isTransportForDevice(LUID device) {
        return containsDevice(device);
    }

    @Override
    public TransportDescriptor.TransportType getType() {
        return TransportDescriptor.TransportType.CLOUD_TCP;
    }

    @Override
    void connect() {

        // Each call counts as one attempt; both listeners are added again on every attempt because
        // the DISCONNECTED branch removes the state listener.
        if (mAuthenticationKey != null) {
            mConnectionAttemptCount++;
            mSocket.addConnectionStateListener(this);
            mSocket.addMessageListener(this);
            mSocket.connect();
        }
    }

    @Override
    void disconnect() {
        // Timers are stopped first so that no reconnect, keep-alive or heartbeat fires during
        // teardown.
        destroyDeviceHeartbeatTimer();
        destroyReconnectTimer();
        destroyKeepAliveTimer();
        mSocket.removeMessageListener(this);
        mBuffer.stop();
        mReliabilityHandler.stop();
        // If the socket is already disconnected no state callback will follow, so DISCONNECTED is
        // reported directly here.
        if (mSocket.getSocketState() != SocketGeneric.SocketState.DISCONNECTED) {
            mConnectionAttemptCount = CONNECTION_RETRY_COUNT_MAX;
            mSocket.disconnect();
        } else {
            onConnectionStateChanged(TransportState.DISCONNECTED);
        }
    }

    @Override
    void sendDeviceDiscoveryMessage() {
        // broadcast a LightDevice Get to discover devices
        LightDevice.GetMessage discoveryMessage = new LightDevice.GetMessage(new LightDevice.Get());
        // Same broadcast header as the broker-connected get, sent through the normal path so
        // onMessageSent is reported.
        discoveryMessage.setHeader(BROADCAST_TARGET, BROADCAST_SITE, true, 0, false);
        sendMessageTransaction(MessageTransaction.obtain(discoveryMessage));
    }

    private void sendSetWanKeyMessage() {
        // The stored hex key is converted to bytes; this message goes straight to the queue
        // without onMessageSent.
        byte[] key = ByteUtil.convertHexStringToByteArray(mAuthenticationKey);
        Wan.SetAuthKeyMessage setAuthKeyMessage = new Wan.SetAuthKeyMessage(new Wan.SetAuthKey(key));
        setAuthKeyMessage.setHeader(LUID.BROADCAST, false);
        mBuffer.sendMessage(MessageTransaction.obtain(setAuthKeyMessage));
    }

    @Override
    public void onSocketStateChanged(SocketGeneric socket, SocketGeneric.SocketState state) {
        switch (state) {
            case CONNECTING:
                onConnectionStateChanged(TransportState.CONNECTING);
                break;
            case CONNECTED:
                onConnectionStateChanged(TransportState.CONNECTED);
                sendSetWanKeyMessage(); // authenticate
                break;
            case DISCONNECTED:
                onSocketDisconnected();
                removeAllDevices();
                mSocket.removeConnectionStateListener(this);
                break;
        }
    }

    private void onSocketDisconnected() {
        // Example: three connects with no broker CONNECTED reply bring the count to 3, so the
        // third drop reports DISCONNECTED instead of scheduling another reconnect.
        if (mConnectionAttemptCount < CONNECTION_RETRY_COUNT_MAX) {
            Log.i("Cloud Transport: %s will reconnect in a little bit", this);
            setupReconnectTimer();
        } else {
            onConnectionStateChanged(TransportState.DISCONNECTED);
        }
    }

    @Override
    public void onDataReceived(SocketGeneric socket, byte[] data, String host, int port) {
        Message message = Message.createMessage(data, host, Message.SourceType.CLOUD);

        // Unparsable data, which yields null, and DEVICE_STATE_SERVICE messages are ignored; the
        // later checks are separate ifs, so one message can go down several branches.
        if (message != null && message.getType() != Protocol.MessageType.DEVICE_STATE_SERVICE) {
            if (message.getType() == Protocol.MessageType.WAN_STATE_AUTH_KEY) {
                handleWanStateAuthKey((Wan.StateAuthKeyMessage) message);
            }

            if (message.getType() == Protocol.MessageType.WAN_SET_KEEP_ALIVE) {
                handleWanSetKeepAlive((Wan.SetKeepAliveMessage) message);
            }

            if (message.getType() == Protocol.MessageType.WAN_STATE) {
                if (isSourceDevice(message)) {
                    handleDeviceWanState((Wan.StateMessage) message);
                } else {
                    handleBrokerWanState((Wan.StateMessage) message);
                }
            }

            // Every device-sourced message, whatever its type, registers the device, refreshes its
            // timestamp and goes to the listener.
            if (isSourceDevice(message)) {
                addDeviceID(message.getSource());
                mLastSeenTimeStamp.put(message.getSource(), System.currentTimeMillis());
                onMessageRecieved(message);
            }

            if (message.getType() == Protocol.MessageType.DEVICE_ACKNOWLEDGEMENT) {
                mReliabilityHandler.handleReceivedMessage(message);
            }
        }
    }

    private boolean isSourceDevice(Message message) {
        // A source with a non-empty target is a device; an empty target means the message came
        // from the broker itself.
        return !ByteUtil.isArrayEmpty(message.getSource().getTarget());
    }

    private void handleWanStateAuthKey(Wan.StateAuthKeyMessage message) {
        byte[] expectedKey = ByteUtil.convertHexStringToByteArray(mAuthenticationKey);
        byte[] key = message.getPayload().getKey();

        // The result is only logged; both outcomes go on to send the broadcast WAN get.
        if (ByteUtil.areByteArraysEqual(
                expectedKey, key)) {
            Log.v("Cloud Transport: %s auth succeeded", this);
        } else {
            Log.e("Cloud Transport: %s auth failed", this);
        }
        Wan.GetMessage getKeepAlive = new Wan.GetMessage(new Wan.Get());
        getKeepAlive.setHeader(LUID.BROADCAST, false);
        sendMessageTransaction(MessageTransaction.obtain(getKeepAlive));
    }

    private void handleDeviceWanState(Wan.StateMessage message) {
        Wan.Status status = message.getPayload().getStatus();
        if (status == Wan.Status.CONNECTED) {
            addDeviceID(message.getSource());
        }
    }

    private void handleBrokerWanState(Wan.StateMessage message) {
        // Any status other than CONNECTED schedules a reconnect; the heartbeat setup does nothing
        // if its timer already exists.
        if (message.getPayload().getStatus() == Wan.Status.CONNECTED) {
            mConnectionAttemptCount = 0;
            LightDevice.GetMessage getMessage = new LightDevice.GetMessage(new LightDevice.Get());
            getMessage.setHeader(BROADCAST_TARGET, BROADCAST_SITE, true, 0, false);
            sendMessageTransaction(MessageTransaction.obtain(getMessage));
            setUpDeviceHeartbeatTimer();
        } else {
            setupReconnectTimer();
        }
    }

    private void handleWanSetKeepAlive(Wan.SetKeepAliveMessage message) {
        Log.v("Cloud Transport: %s received WanSetKeepAlive" + ": %d seconds",
                this, message.getPayload().getSeconds());
        // Seconds become the timer period in milliseconds, for example 30 gives 30000 ms; a value
        // of 0 gives period 0, which Timer rejects with IllegalArgumentException.
        setupKeepAliveTimer(message.getPayload().getSeconds() * 1000);
    }

    @Override
    public void handleMessageTransaction(MessageTransaction messageTransaction) {
        if (!messageTransaction.isCancelled()) {
            Message message = messageTransaction.getMessage();
            mSocket.sendData(message.toData());
            mReliabilityHandler.handleSentMessage(messageTransaction);
        }
    }

    private void setupReconnectTimer() {
        // Any pending reconnect is replaced; connect() then runs once, 3000 ms later, on the
        // timer's thread.
        destroyReconnectTimer();
        mReconnectTimer = new Timer();
        mReconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connect();
            }
        }, 3000);
    }

    private void destroyReconnectTimer() {
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer.purge();
            mReconnectTimer = null;
        }
    }

    final void onKeepAliveTimerFired() {
        Log.d("Keep Alive Fired: connectionState = %s", getConnectionState());
        // The timer keeps running while not connected; those ticks send nothing.
        if (getConnectionState() == TransportState.CONNECTED) {
            Wan.StateKeepAliveMessage keepAlive = new Wan.StateKeepAliveMessage(new Wan.StateKeepAlive());
            keepAlive.setHeader(LUID.BROADCAST, false);
            sendMessageTransaction(MessageTransaction.obtain(keepAlive));
        }
    }

    private void setupKeepAliveTimer(long delay) {
        destroyKeepAliveTimer();
        mKeepAliveTimer = new Timer();
        mKeepAliveTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onKeepAliveTimerFired();
            }
        }, 100, delay);
    }

    private void destroyKeepAliveTimer() {
        if (mKeepAliveTimer != null) {
            Log.d("Cloud Transport Keep Alive Task was destroyed.");
            mKeepAliveTimer.cancel();
            mKeepAliveTimer.purge();
            mKeepAliveTimer = null;
        }
    }

    private void setUpDeviceHeartbeatTimer() {
        // The timer is created once and keeps running until destroyDeviceHeartbeatTimer(); its
        // first tick comes after 4000 ms.
        if (mDeviceHeartBeatTimer == null) {
            Log.d("Setting up Device Heartbeat timer.");
            mDeviceHeartBeatTimer = new Timer();
            mDeviceHeartBeatTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mHandler.obtainMessage(DEVICE_HEARTBEAT_TIMER_FIRED).sendToTarget();
                }
            }, DEVICE_HEARTBEAT_INTERVAL, DEVICE_HEARTBEAT_INTERVAL);
        }
    }

    private void destroyDeviceHeartbeatTimer() {
        if (mDeviceHeartBeatTimer != null) {
            Log.d("Cloud Transport Device Heartbeat was destroyed.");
            mDeviceHeartBeatTimer.cancel();
            mDeviceHeartBeatTimer.purge();
            mDeviceHeartBeatTimer = null;
        }
    }

    final void onDeviceHeartbeatTimerDidFire() {
        if (getConnectionState() == TransportState.CONNECTED) {
            // With no known devices a broadcast discovery is sent instead of per-device checks.
            if (getDeviceCount() == 0) {//We don't have any device so we send a discovery msg
                sendDeviceDiscoveryMessage();
                return;
            }
            for (LUID device : getDeviceIDs()) {
                Long timeStamp = mLastSeenTimeStamp.get(device);
                if (timeStamp != null) {
                    long timeDelta = System.currentTimeMillis() - timeStamp;
                    // Example: a device last seen 9000 ms ago gets a get, one seen 13000 ms ago is
                    // removed; a delta of exactly 7000 or 12000 matches neither branch.
                    if (timeDelta > DEVICE_IDLE_TEST && timeDelta < DEVICE_IDLE_TIMEOUT) {
                        //we send get state messages to make sure the devices is still alive
                        LightDevice.GetMessage getMessage = new LightDevice.GetMessage(new LightDevice.Get());
                        getMessage.setHeader(device);
                        sendMessageTransaction(MessageTransaction.obtain(getMessage));
                    } else if (timeDelta > DEVICE_IDLE_TIMEOUT) {
                        //the device is considered dead, we remove it from the transport device list
                        Log.d("Device %s Was Removed As Delta: %d", device, timeDelta);
                        removeDeviceID(device);
                    }
                }
            }
        }
    }

    @Override
    public ReliabilityManager.ResendResult resendMessageTransaction(MessageTransaction transaction) {
        MessageTransactionRateLimitedQueue.InsertionResult result =
                mBuffer.sendMessage(transaction);
        // INSERTED and REPLACED both count as success; REJECTED, or any other result, counts as
        // failure.
        switch (result) {
            case INSERTED:
                return ReliabilityManager.ResendResult.SUCCESS;
            case REPLACED:
                return ReliabilityManager.ResendResult.SUCCESS;
            case REJECTED:
                return ReliabilityManager.ResendResult.FAILURE;
        }
        return ReliabilityManager.ResendResult.FAILURE;
    }
}
