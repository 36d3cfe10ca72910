/*
 * Base for transports, holding the socket, the send queue, the listener and the set of device IDs
 * this transport reaches. Subclasses change the set through addDeviceID and removeDeviceID, which
 * call the listener only when the set actually changes, after the lock is released. The static
 * LOCK guards the set across every transport instance. getConnectionState maps the socket's state
 * onto a TransportState.
 */
package com.qualeno.core.transport;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Message;
import com.qualeno.core.transport.discovery.TransportDescriptor;
import com.qualeno.core.util.socket.SocketGeneric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class Transport {

    private static final Object LOCK = new Object();
    protected SocketGeneric mSocket;

    protected MessageTransactionRateLimitedQueue mBuffer;

    protected final Set<LUID> mDeviceIDs = new HashSet<LUID>();
    private TransportListener mListener;

    Transport(final TransportListener listener, final SocketGeneric socket, final List<LUID> luids) {


        this.mListener = listener;

        this.mSocket = socket;

        if (luids != null)
            mDeviceIDs.addAll(luids);
    }


    public void sendMessageTransactionTesting(MessageTransaction msgTx, boolean shouldFail) {
        sendMessageTransaction(msgTx);
    }

    /**
     * Returns a copy made under the lock, so callers can iterate while devices are added or
     * removed.
     */
    Set<LUID> getDeviceIDs() {
        synchronized (LOCK) {
            return new HashSet<LUID>(mDeviceIDs);
        }
    }

    void removeListener() {
        mListener = null;
    }

    void addDeviceIDs(Collection<LUID> luids) {
        for (LUID luid : luids)
            addDeviceID(luid);
    }

    protected boolean containsDevice(LUID luid) {
        synchronized (LOCK) {
            return mDeviceIDs.contains(luid);
        }
    }

    protected int getDeviceCount() {
        synchronized (LOCK) {
            return mDeviceIDs.size();
        }
    }


    protected void addDeviceID(LUID luid) {
        boolean added = false;
        synchronized (LOCK) {
            if (!mDeviceIDs.contains(luid)) {
                mDeviceIDs.add(luid);
                added = true;
            }
        }
        // Runs after the lock is left and only for a new ID; adding an ID that is already present
        // does nothing.
        if (added)
            mListener.onDeviceAdded(luid, this);
    }

    protected void removeDeviceID(LUID luid) {
        boolean removed = false;
        synchronized (LOCK) {
            if (mDeviceIDs.contains(luid)) {
                mDeviceIDs.remove(luid);
                removed = true;
            }
        }
        if (removed)
            mListener.onDeviceRemoved(luid, this);
    }

    protected void removeAllDevices() {
        // Copies the set first, so each removeDeviceID, which changes the set and fires
        // onDeviceRemoved, does not disturb this loop.
        List<LUID> list = new ArrayList<>(mDeviceIDs);
        for (LUID luid : list)
            removeDeviceID(luid);

    }


    protected void onMessageRecieved(Message message) {
        mListener.onMessageReceived(message, this);
    }

    protected void onMessageSent(Message message) {
        // Messages whose source equals the broadcast LUID are not reported.
        if (!message.getSource().equalTargets(LUID.BROADCAST))
            mListener.onMessageSent(message, this);
    }


    protected void onConnectionStateChanged(TransportState connectionState) {
        // This is the only callback that checks for a listener cleared by removeListener.
        if (mListener != null)
            mListener.onTransportStateChanged(connectionState, this);
    }


    protected TransportState getConnectionState() {
        TransportState returnType = TransportState.CONNECTING;
        switch (mSocket.getSocketState()) {
            case CONNECTED:
                returnType = TransportState.CONNECTED;
                break;
            case CONNECTING:
                returnType = TransportState.CONNECTING;
                break;
            case DISCONNECTED:
                returnType = TransportState.DISCONNECTED;

                break;
            // Any other socket state counts as disconnected.
            default:
                returnType = TransportState.DISCONNECTED;
                break;

        }
        return returnType;
    }


    abstract void connect();

    abstract void disconnect();

    abstract TransportDescriptor.TransportType getType();

    abstract boolean isTransportForDevice(LUID device);

    abstract void sendMessageTransaction(MessageTransaction msgTx);

    abstract void sendDeviceDiscoveryMessage();
}
