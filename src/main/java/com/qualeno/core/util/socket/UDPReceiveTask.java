/*
 * Runs the blocking receive loop for one UDP port on behalf of a SharedUDPReceiver. run binds the
 * socket, reports connecting and then connected, and hands each datagram of at least 36 bytes to
 * the receiver in a pooled data object. disconnect closes the socket and clears the running flag,
 * which ends the loop, and listeners are then told the socket disconnected.
 */
package com.qualeno.core.util.socket;

import com.qualeno.core.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

class UDPReceiveTask implements Runnable {

    final SharedUDPReceiver receiver;

    /**
     * Guards mRunning, which is read by the receive thread and changed by callers of disconnect on
     * other threads.
     */
    private final Object LOCK = new Object();
    private boolean mRunning = false;
    private int mPort;

    private DatagramSocket mSocket;

    public UDPReceiveTask(SharedUDPReceiver receiver, int port) {
        this.receiver = receiver;

        mPort = port;

        //UDP daemon setup
        try {
            // The socket is left unbound so reuse-address is set before run binds it; if creation
            // fails, mSocket stays null and the bind in run fails, which is caught.
            mSocket = new DatagramSocket(null);
            mSocket.setReuseAddress(true);
        } catch (SocketException e) {
        }

    }

    public DatagramSocket getSocket() {
        return mSocket;
    }

    public boolean isRunning() {
        synchronized (LOCK) {
            return mRunning;
        }
    }

    private void setRunning() {
        synchronized (LOCK) {
            mRunning = true;
        }
    }

    /**
     * Closing the socket makes a blocked receive throw, which is how the loop is stopped from
     * another thread.
     */
    public void disconnect() {
        //close the socket
        if (mSocket != null)
            mSocket.close();

        synchronized (LOCK) {
            mRunning = false;
        }
    }

    @Override
    public void run() {

        // Datagrams longer than 1024 bytes are cut to the buffer size.
        byte[] msg = new byte[1024];

        DatagramPacket packet = new DatagramPacket(msg, msg.length);

        try {

            receiver.notifyListenersConnecting();

            // bind connection to mPort
            boolean success = true;

            try {

                InetSocketAddress address = new InetSocketAddress(mPort);
                mSocket.bind(address);

            } catch (Exception e) {

                success = false;

                Log.w(e, "Error Starting UDP Listener. Port: %d, Exception: %s", mPort,
                        e.getMessage());

                // Clearing mSocket on bind failure relies on the null check in disconnect.
                mSocket = null;

            }

            if ((success)) {
                Log.d("Started Receiver on Port: %d, Listeners: %d", mPort,
                        receiver.mListeners.size());
                setRunning();
                receiver.notifyListenersConnected();
            } else {
                // This clears the running flag so the loop is skipped and execution goes straight
                // to the final disconnect notice.
                disconnect();
            }

            while (isRunning()) {

                // block on receiving UDP packet
                mSocket.receive(packet);

                String ipAddress = packet.getAddress().getHostAddress();
                int port = packet.getPort();
                int msgLength = packet.getLength();

                // ignore packets shorter than a message header
                if (msgLength >= 36) {
                    SharedUDPReceiver.UDPSocketData td = SharedUDPReceiver.obtainDataObject();
                    // Copy data from packet that was received
                    System.arraycopy(packet.getData(), 0, td.data, 0, msgLength);
                    // notify listeners of the data
                    receiver.notifyListenersDataRecieved(td, ipAddress, port);
                }
            }

        } catch (Exception e) {
            Log.w(e, "UDP Socket has been closed, Port: %d, Exception: %s", mPort, e.getMessage());
        }

        // Reached whether the loop ended or threw, so listeners hear of the disconnect in both
        // cases.
        disconnect();
        receiver.notifyListenersDisconnected();

    }

}
