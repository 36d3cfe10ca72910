/*
 * Connects on a thread of its own: it builds a TLS context from the given managers, shakes hands,
 * reports CONNECTED, then reads framed messages until the stream fails, and last reports
 * DISCONNECTED. sendData writes from the caller's thread. mSocket, shared by both threads, also
 * marks which connection is current.
 */
package com.qualeno.core.util.socket;

import com.qualeno.core.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * A TLS connection over TCP. Each message starts with its size, little-endian, in its first two
 * bytes; each one received goes to the message listeners. The state goes DISCONNECTED when the
 * host closes the connection. Written from its callers.
 */
public class SocketSecureTCP extends SocketGeneric {
    private final KeyManager[] mKeyManagers;
    private final TrustManager[] mTrustManagers;
    private SSLSocket mSocket;

    /** With no trust managers the platform's trust store checks the host's certificate. */
    public SocketSecureTCP(String ipAddress, int port, KeyManager[] keyManagers, TrustManager... trustManagers) {
        super(ipAddress, port);
        mKeyManagers = keyManagers;
        // An empty varargs array becomes null, which makes SSLContext.init use the default trust
        // managers; connect checks that same null to turn on host-name checking.
        mTrustManagers = trustManagers.length == 0 ? null : trustManagers;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.TCP;
    }

    @Override
    public void connect() {
        notifyAllListenersSocketStateChanged(SocketState.CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                SSLSocket socket = null;
                try {
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(mKeyManagers, mTrustManagers, new SecureRandom());
                    socket = (SSLSocket) context.getSocketFactory().createSocket(getIpAddress(), getPort());
                    // Host names are checked only against the default trust store; custom trust
                    // managers judge the certificate alone.
                    if (mTrustManagers == null) {
                        SSLParameters params = socket.getSSLParameters();
                        params.setEndpointIdentificationAlgorithm("HTTPS");
                        socket.setSSLParameters(params);
                    }
                    // Set before the handshake, so disconnect can already close a socket that is
                    // still handshaking.
                    mSocket = socket;
                    socket.startHandshake();
                    notifyAllListenersSocketStateChanged(SocketState.CONNECTED);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        // The two size bytes count the whole message, size included: bytes 0x24
                        // 0x00 give 36, so 34 more bytes are read.
                        int size = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                        byte[] data = new byte[size];
                        // The size bytes already read are written back, so listeners get the
                        // message whole, as it was sent.
                        data[0] = (byte) size;
                        data[1] = (byte) (size >> 8);
                        in.readFully(data, 2, size - 2);
                        notifyAllListenersMessageReceived(data, getIpAddress(), getPort());
                    }
                } catch (Exception e) {
                    Log.w(e, "TCP socket closed %s:%d", getIpAddress(), getPort());
                }
                // Only the thread whose socket is still current reports the loss; a thread whose
                // socket a later connect replaced stays silent.
                if (socket == mSocket) {
                    disconnect();
                    notifyAllListenersSocketStateChanged(SocketState.DISCONNECTED);
                }
            }
        }, "TCP socket " + getIpAddress()).start();
    }

    @Override
    public void sendData(byte[] data) {
        try {
            OutputStream out = mSocket.getOutputStream();
            // Synchronized on the socket object so that messages from two senders never interleave
            // on the stream.
            synchronized (this) {
                out.write(data);
                out.flush();
            }
        } catch (Exception e) {
            Log.w(e, "Send TCP data failed %s:%d", getIpAddress(), getPort());
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            // closing
        }
    }
}
