/*
 * Sends and receives UDP datagrams for one configured address and port; the no-argument
 * constructor targets the broadcast address instead. Each send runs on a new thread that binds a
 * fresh socket to the destination port and sends one packet. Receiving goes through one static
 * SharedUDPReceiver shared by every instance: connect registers this object as a listener, and
 * onDataRecieved forwards only matching packets to this socket's own listeners. connect and
 * disconnect pass a message code to mHandler, whose switch updates the state and notifies
 * listeners.
 */
package com.qualeno.core.util.socket;

import com.qualeno.core.util.Log;
import com.qualeno.core.util.thread.Handler;
import com.qualeno.core.util.thread.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SocketUDP extends SocketGeneric implements
        SharedUDPReceiver.UDPRecieveListener {
    static final int REUSEADDR_AND_REUSEPORT = 10001;

    /**
     * One-shot send job for a new thread; it reads getIpAddress when it runs, not when it is
     * built.
     */
    class UDPSendTask implements Runnable {
        byte[] mSendBytes;
        int mPort;

        public UDPSendTask(byte[] data, int port) {
            mSendBytes = data;
            mPort = port;

            assert (data != null);
        }

        @Override
        public void run() {
            try {
                InetAddress serverAddr = InetAddress.getByName(getIpAddress());
                DatagramPacket dp = new DatagramPacket(mSendBytes, mSendBytes.length, serverAddr,
                        mPort);

                // The socket is created unbound so reuse-address can be set before bind, because
                // the option only affects a later bind.
                try (DatagramSocket s = new DatagramSocket(null)) {
                    s.setReuseAddress(true);

                    InetSocketAddress address = new InetSocketAddress(mPort);
                    // Binding to mPort makes the datagram leave from the same port number it is
                    // addressed to.
                    s.bind(address);
                    s.send(dp);
                }

            } catch (IOException e) {
                // Failures are only logged, since the sending thread has no way to report back to
                // the caller.
                Log.e(e, "Error: Send UDP data failed. %s:%d", getIpAddress(), mPort);
            }
        }
    }

    /**
     * Message codes that select a branch in mHandler's switch.
     */
    private static final int CONNECT = 0;
    private static final int DISCONNECT = 1;

    boolean mIsBroadcast = false;

    public byte[] mSendBuffer;

    private Thread mAsyncSendThread;

    static SharedUDPReceiver mReceiver = new SharedUDPReceiver();

    byte[] mBroadcastIpAddress;
    int mBroadcastPort;

    /**
     * Static one-shot send to any address and port, with no instance or connection state involved;
     * it uses the same bind-then-send steps as UDPSendTask.
     */
    public static void sendData(final byte[] data, final String address, final int port)

    {

        Thread sendThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    InetAddress serverAddr = InetAddress.getByName(address);
                    DatagramPacket dp = new DatagramPacket(data, data.length, serverAddr,
                            port);

                    try (DatagramSocket s = new DatagramSocket(null)) {
                        s.setReuseAddress(true);

                        InetSocketAddress bindAddress = new InetSocketAddress(port);
                        s.bind(bindAddress);
                        s.send(dp);
                    }
                } catch (IOException e) {
                    Log.e(e, "Error: Send UDP data failed. %s:%d", address, port);
                }

            }
        });
        sendThread.start();

    }

    public SocketUDP() {
        // broadcast address
        super("255.255.255.255", 56700);
        mIsBroadcast = true;

        mBroadcastIpAddress = getBroadcastAddress();
        mBroadcastPort = 56700;
    }

    public SocketUDP(String ipaddress, int port) {
        super(ipaddress, port);
        mIsBroadcast = false;

    }

    @Override
    public void sendData(final byte[] data) {

        // Each call replaces mAsyncSendThread with a new thread; earlier sends keep running, so
        // several sends have no guaranteed order.
        mAsyncSendThread = new Thread(new SocketUDP.UDPSendTask(data, getPort()));
        mAsyncSendThread.start();

    }

    /**
     * Sends to the configured address but on a caller-chosen port instead of getPort.
     */
    public void sendDataUnicast(final byte[] data, int port) {
        mAsyncSendThread = new Thread(new SocketUDP.UDPSendTask(data, port));
        mAsyncSendThread.start();
    }

    public void disconnect() {
        Handler.Message msg = Handler.obtainMessage();
        msg.what = DISCONNECT;

        // handleMessage is called directly rather than queued, so the switch runs at once on the
        // caller's thread.
        mHandler.handleMessage(msg);
    }

    public void connect() {
        Handler.Message msg = Handler.obtainMessage();
        msg.what = CONNECT;

        mHandler.handleMessage(msg);
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Handler.Message msg) {
            switch (msg.what) {
                // The state becomes CONNECTED here only if the shared receiver is already running;
                // otherwise the receiver's later onConnected callback publishes the connected
                // state.
                case CONNECT: {
                    mConnectionState = SocketState.CONNECTING;

                    mReceiver.addListener(SocketUDP.this);

                    if (mReceiver.isRunning()) {
                        mConnectionState = SocketState.CONNECTED;
                        publishConnected();
                    }
                    break;
                }

                case DISCONNECT: {
                    // SocketUDP.super reaches the base-class disconnect from inside the anonymous
                    // handler.
                    SocketUDP.super.disconnect();
                    publishDisconnected();
                    break;
                }

                default:
                    break;
            }
        }

    };

    public SocketGeneric.ConnectionType getConnectionType() {
        return SocketGeneric.ConnectionType.UDP;
    }

    public void publishProgress(SharedUDPReceiver.UDPSocketData data, String ipAddress,
                                int port) {
        notifyAllListenersMessageReceived(data.data, ipAddress, port);
    }

    public void publishConnected() {
        notifyAllListenersSocketStateChanged(SocketState.CONNECTED);
    }

    public void publishConnecting() {
        notifyAllListenersSocketStateChanged(SocketState.CONNECTING);
    }

    /**
     * Removing this listener stops packet delivery from the shared receiver before listeners learn
     * of the disconnect.
     */
    public void publishDisconnected() {
        if (mReceiver != null) {
            mReceiver.removeListener(this);
        }
        notifyAllListenersSocketStateChanged(SocketState.DISCONNECTED);
    }

    // /////////////////////////////////////////////////////////////////////
    // /
    // / UDP Receive Listener
    // /
    // /////////////////////////////////////////////////////////////////////

    public void onDataRecieved(SharedUDPReceiver.UDPSocketData data, String hostAddress,
                               int port) {
        if (getIpAddress().equals(hostAddress) || getIpAddress().equals("255.255.255.255"))
            publishProgress(data, hostAddress, port);
    }

    public void onConnected() {
        publishConnected();
    }

    public void onConnecting() {
        publishConnecting();

    }

    public void onDisconnected() {
        publishDisconnected();

    }

}
