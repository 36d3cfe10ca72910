/*
 * Runs one scan on a main-looper handler. start picks a socket; once that socket is connected,
 * message 5157 sends the request and re-arms itself. Message 4411 ends the scan, and the class
 * never posts it itself. Answers arrive on the socket's reading thread and go straight to the
 * listener. stop halts polling and detaches from the socket but leaves it open, so getSocket can
 * pass it on.
 */
package com.qualeno.lifx.onboarding;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.qualeno.app.onboarding.OnboardingUtil;
import com.qualeno.app.onboarding.ReactiveOnboardingProcessor;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Wifi;
import com.qualeno.core.transport.rx.LifxBulbTrustManager;
import com.qualeno.core.util.socket.SocketGeneric;
import com.qualeno.core.util.socket.SocketSecureTCP;

import java.security.cert.X509Certificate;

/**
 * Asks a fresh device, over TLS at its access point's address (setting
 * device_access_point_address, by default 172.16.0.1, port 56700), for the Wi-Fi networks it sees,
 * and hands each one to the listener; no network within the timeout (message 4411) fails the scan.
 * Written from its caller, OnboardingService.
 */
final class AccessPointScanner implements Handler.Callback, SocketGeneric.SocketStateListener, SocketGeneric.SocketDataReceivedListener {
    interface OnAccessPointReceivedListener {
        void onAccessPointReceived(AccessPoint accessPoint);

        void onScanFailed();
    }

    final Handler handler = new Handler(Looper.getMainLooper(), this);
    final FreshDevice device;
    SocketGeneric currentSocket;
    /**
     * pollCount is never reset, so attemptsLeft caps the requests sent over every start of this
     * scanner.
     */
    int pollCount;
    int attemptsLeft;
    /**
     * Once set, by stop or by the timeout, finished stays set for the scanner's life and silences
     * both polling and the failure report.
     */
    boolean finished;
    /** The device's id, from the header of its answers. */
    LUID deviceId;
    private final Context context;
    private final OnAccessPointReceivedListener listener;
    private boolean received;

    AccessPointScanner(Context context, FreshDevice device, OnAccessPointReceivedListener listener) {
        this.context = context;
        this.device = device;
        this.listener = listener;
    }

    SocketGeneric createSocket() {
        String host = PreferenceManager.getDefaultSharedPreferences(context).getString(ReactiveOnboardingProcessor.DEVICE_ADDRESS_KEY, "172.16.0.1");
        X509Certificate[] certificates = {OnboardingUtil.Companion.loadCertificate(context, com.qualeno.ota.R.raw.cert_lcm), OnboardingUtil.Companion.loadCertificate(context, com.qualeno.ota.R.raw.cert_lmb)};
        return new SocketSecureTCP(host, 56700, OnboardingUtil.Companion.createKeyManagers(context), new LifxBulbTrustManager(certificates));
    }

    SocketGeneric getSocket() {
        return currentSocket;
    }

    void start(SocketGeneric socket) {
        received = false;
        // A connecting or connected socket is reused, sparing a second TLS handshake; a null or
        // disconnected one is replaced by a fresh socket.
        currentSocket = socket != null && socket.getSocketState() != SocketGeneric.SocketState.DISCONNECTED ? socket : createSocket();
        currentSocket.addConnectionStateListener(this);
        currentSocket.addMessageListener(this);
        // An already connected socket sends no CONNECTED event, so polling starts at once; a
        // socket still connecting starts it through onSocketStateChanged.
        if (currentSocket.getSocketState() == SocketGeneric.SocketState.CONNECTED) {
            handler.sendEmptyMessage(5157);
        } else if (currentSocket.getSocketState() == SocketGeneric.SocketState.DISCONNECTED) {
            currentSocket.connect();
        }
    }

    void stop() {
        finished = true;
        handler.removeMessages(5157);
        handler.removeMessages(4411);
        if (currentSocket != null) {
            currentSocket.removeConnectionStateListener(this);
            currentSocket.removeMessageListener(this);
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case 5157:
                // Asks again every 2 s until the device answers, attemptsLeft times at most.
                if (!finished && !received && pollCount++ < attemptsLeft) {
                    // The request is addressed to the broadcast id, as the device's own id is
                    // learned only from its answer.
                    currentSocket.sendData(new Wifi.GetAccessPointsMessage(new Wifi.GetAccessPoints()).setHeader(LUID.BROADCAST).toData());
                    handler.sendEmptyMessageDelayed(5157, 2000);
                }
                return true;
            case 4411:
                // The pending poll is cancelled first. Failure is reported only when no answer
                // came at all, so any answers already delivered count as success.
                handler.removeMessages(5157);
                if (!finished) {
                    finished = true;
                    if (!received) listener.onScanFailed();
                }
                return true;
        }
        return false;
    }

    @Override
    public void onSocketStateChanged(SocketGeneric socket, SocketGeneric.SocketState state) {
        // Only CONNECTED from the current socket is acted on; a dropped connection is not, which
        // leaves the timeout to end the scan.
        if (state == SocketGeneric.SocketState.CONNECTED && socket == currentSocket) {
            handler.sendEmptyMessage(5157);
        }
    }

    @Override
    public void onDataReceived(SocketGeneric socket, byte[] data, String host, int port) {
        // Any message other than an access-point state is dropped. Each access point comes in its
        // own message, so the listener hears once per network.
        Message message = Message.createMessage(data, host);
        if (message instanceof Wifi.StateAccessPointsMessage) {
            Wifi.StateAccessPoints ap = ((Wifi.StateAccessPointsMessage) message).getPayload();
            deviceId = message.getSource();
            received = true;
            listener.onAccessPointReceived(new AccessPoint(ap.getSsid(), ap.getInterface(), ap.getSecurity()));
        }
    }
}
