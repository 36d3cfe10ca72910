/*
 * Base of the socket layer: subclasses supply connect, sendData and the connection type, and
 * report through the two notify methods, which pass each event to copy-on-write listener lists.
 * notifyAllListenersSocketStateChanged stores the new state before telling listeners, so a
 * listener that calls getSocketState sees the state it was told of. disconnect here only marks the
 * state DISCONNECTED and tells no listener; subclasses close their transport on top of it.
 */
package com.qualeno.core.util.socket;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connection to one host and port (the older socket layer): its state, and the listeners told
 * of each state change and each message received. Written from its callers (SocketUDP,
 * SocketSecureTCP, OnboardingService).
 */
public abstract class SocketGeneric {
    public enum SocketState {CONNECTING, CONNECTED, DISCONNECTED}

    public enum ConnectionType {UDP, TCP}

    public interface SocketDataReceivedListener {
        void onDataReceived(SocketGeneric socket, byte[] data, String host, int port);
    }

    public interface SocketStateListener {
        void onSocketStateChanged(SocketGeneric socket, SocketState state);
    }

    private final String mIpAddress;
    private final int mPort;
    /**
     * volatile so that a state written on a socket's own thread is seen by callers reading it on
     * another thread.
     */
    protected volatile SocketState mConnectionState = SocketState.DISCONNECTED;
    private final CopyOnWriteArrayList<SocketDataReceivedListener> mMessageListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SocketStateListener> mStateListeners = new CopyOnWriteArrayList<>();

    public SocketGeneric(String ipAddress, int port) {
        mIpAddress = ipAddress;
        mPort = port;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public int getPort() {
        return mPort;
    }

    public SocketState getSocketState() {
        return mConnectionState;
    }

    public abstract ConnectionType getConnectionType();

    public abstract void connect();

    public abstract void sendData(byte[] data);

    public void disconnect() {
        mConnectionState = SocketState.DISCONNECTED;
    }

    /**
     * Resolves the stored host to its raw address bytes, four for an IPv4 address; null when the
     * name cannot be resolved.
     */
    byte[] getBroadcastAddress() {
        try {
            return InetAddress.getByName(mIpAddress).getAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public void addMessageListener(SocketDataReceivedListener listener) {
        // addIfAbsent means a listener added twice still gets each message once; the same holds
        // for state listeners below.
        mMessageListeners.addIfAbsent(listener);
    }

    public void removeMessageListener(SocketDataReceivedListener listener) {
        mMessageListeners.remove(listener);
    }

    public void addConnectionStateListener(SocketStateListener listener) {
        mStateListeners.addIfAbsent(listener);
    }

    public void removeConnectionStateListener(SocketStateListener listener) {
        mStateListeners.remove(listener);
    }

    /**
     * Every message listener gets the same array, so a listener that changes it changes what the
     * later ones see.
     */
    protected void notifyAllListenersMessageReceived(byte[] data, String ipAddress, int port) {
        for (SocketDataReceivedListener listener : mMessageListeners) {
            listener.onDataReceived(this, data, ipAddress, port);
        }
    }

    protected void notifyAllListenersSocketStateChanged(SocketState state) {
        mConnectionState = state;
        for (SocketStateListener listener : mStateListeners) {
            listener.onSocketStateChanged(this, state);
        }
    }
}
