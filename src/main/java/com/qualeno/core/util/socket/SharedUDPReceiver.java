/*
 * Shares one receive task among all its listeners. addListener and removeListener both synchronize
 * on the receiver, so they cannot race while creating or dropping the task. The notify methods
 * pass connection events and each datagram to every listener. The listener list is copy-on-write,
 * so each notify loop walks a snapshot, and a listener may join or leave during a callback without
 * disturbing that loop.
 */
package com.qualeno.core.util.socket;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One UDP receive thread (UDPReceiveTask on port 56700) shared by every SocketUDP: it starts when
 * the first listener joins and stops when the last one leaves. Written from its callers.
 */
class SharedUDPReceiver {
    static final int PORT = 56700;

    interface UDPRecieveListener {
        void onDataRecieved(UDPSocketData data, String hostAddress, int port);

        void onConnected();

        void onConnecting();

        void onDisconnected();
    }

    static class UDPSocketData {
        /**
         * Each data object gets its own fixed 1024-byte buffer, and obtainDataObject always builds
         * a new one, so no buffer is shared between calls.
         */
        final byte[] data = new byte[1024];
    }

    final CopyOnWriteArrayList<UDPRecieveListener> mListeners = new CopyOnWriteArrayList<>();
    private UDPReceiveTask mTask;

    static UDPSocketData obtainDataObject() {
        return new UDPSocketData();
    }

    synchronized boolean isRunning() {
        return mTask != null && mTask.isRunning();
    }

    synchronized void addListener(UDPRecieveListener listener) {
        // addIfAbsent keeps a listener that joins twice from being told of each event twice. The
        // task is made only when none exists, so later listeners share the thread already running.
        mListeners.addIfAbsent(listener);
        if (mTask == null) {
            mTask = new UDPReceiveTask(this, PORT);
            new Thread(mTask, "UDP receiver").start();
        }
    }

    synchronized void removeListener(UDPRecieveListener listener) {
        mListeners.remove(listener);
        // The task stops only when the last listener leaves; clearing mTask lets the next
        // addListener start a fresh thread.
        if (mListeners.isEmpty() && mTask != null) {
            mTask.disconnect();
            mTask = null;
        }
    }

    void notifyListenersConnecting() {
        for (UDPRecieveListener listener : mListeners) listener.onConnecting();
    }

    void notifyListenersConnected() {
        for (UDPRecieveListener listener : mListeners) listener.onConnected();
    }

    void notifyListenersDisconnected() {
        for (UDPRecieveListener listener : mListeners) listener.onDisconnected();
    }

    void notifyListenersDataRecieved(UDPSocketData data, String hostAddress, int port) {
        for (UDPRecieveListener listener : mListeners) listener.onDataRecieved(data, hostAddress, port);
    }
}
