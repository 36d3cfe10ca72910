/*
 * Joins a new device to a home Wi-Fi network in stages. The phone first joins the device's own
 * network and collects the access points the device reports. It then sends the chosen access point
 * and password to the device, rejoins that access point, and waits for the light to appear through
 * the bound discovery service. Wi-Fi, socket-state, socket-data and entity-update callbacks all
 * branch on the shared state field, so the current OnboardingState decides what each event means.
 * Handler message codes 1 to 4 delay or re-enter steps, state changes and errors go out as local
 * broadcasts, and reaching Completed stops the service.
 */
package com.qualeno.lifx.onboarding;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.core.Client;
import com.qualeno.core.OnEntityUpdatedListener;
import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.structle.Message;
import com.qualeno.core.structle.Wifi;
import com.qualeno.core.util.socket.SocketGeneric;
import com.qualeno.core.util.socket.SocketUDP;
import com.qualeno.lifx.service.LifxService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import timber.log.Timber;

public class OnboardingService extends Service implements Handler.Callback, OnEntityUpdatedListener, SocketGeneric.SocketDataReceivedListener, SocketGeneric.SocketStateListener, AccessPointScanner.OnAccessPointReceivedListener, WifiConnection.OnWifiConnectedListener, LifxService.OnBindListener {
    private WeakReference<OnboardProgressListener> progressListener = new WeakReference<>(null);

    /**
     * The device being onboarded, set by connectToDevice; it is compared with scanner.device to
     * decide whether the scanner can be reused, and its network entry is removed in restoreWifi
     * and handleLight.
     */
    private FreshDevice device;
    /**
     * Chosen access point and password, stored by onboard; they are used twice: to build the
     * message sent to the device, and in handler message 2 to move the phone onto that network.
     */
    private AccessPoint accessPoint;
    private String password;

    /**
     * Network the phone was on before joining the device; -1 means nothing to restore, and
     * restoreWifi puts it back to -1 so the restore runs at most once per saved id.
     */
    private int networkId = -1;
    private WifiManager wifiManager;
    private AccessPointScanner scanner;
    /**
     * Most changes go through setState, which broadcasts; connectToDevice and onConnectFailed
     * assign it directly, so those changes are not broadcast.
     */
    private OnboardingState state = OnboardingState.Unstarted;
    /**
     * Device id copied from the scanner when the access point message is sent; set to null once
     * the light has been matched, which makes onEntityUpdated unregister itself.
     */
    private LUID lightId;
    private ServiceConnection serviceConnection;

    /**
     * Null until the first access point arrives; as a TreeSet it orders entries by AccessPoint's
     * own ordering and keeps only one of any entries that compare equal.
     */
    private SortedSet<AccessPoint> accessPoints = null;
    private final Handler handler = new Handler(this);
    private SocketUDP udpSocket = null;
    /**
     * Socket to the device that carried the access point message; onSocketStateChanged compares
     * against it by identity so events from other sockets do not move the flow on.
     */
    private SocketGeneric socket;
    private Client client;
    /**
     * True once any setNetworkSwitching call made here returned true; the |= updates keep it true,
     * and onDestroy re-enables switching only in that case.
     */
    private boolean wifiChanged;

    @Override
    public IBinder onBind(Intent intent) {
        return new OnboardBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // The returned flag is remembered so switching is turned back on when the service is
        // destroyed.
        wifiChanged = WifiConnection.setNetworkSwitching(this, false);
        registerReceiver(wifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Tells onWifiConnected each time the phone has joined a Wi-Fi network. */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                // The return value of onWifiConnected is dropped here; the same method also
                // answers isAlreadyConnected for WifiConnection.
                onWifiConnected(wifiManager.getConnectionInfo());
            }
        }
    };

    @Override
    public void onDestroy() {
        Timber.d("DESTROYING");
        unregisterReceiver(wifiReceiver);
        // Jump back to normal discovery
        startService(new Intent(this, LifxService.class).putExtra("com.qualeno.lifx.service.LifxService.discovery", true));
        if (scanner != null) {
            scanner.stop();
        }
        if (socket != null) {
            socket.disconnect();
        }

        // On Completed the phone is already on the chosen access point, so the saved network is
        // left alone.
        if (state != OnboardingState.Completed) {
            restoreWifi();
        }

        if (wifiChanged) {
            WifiConnection.setNetworkSwitching(this, true);
        }

        // Drops pending delayed steps, such as the scan start and the 30 second retry, so they
        // cannot fire on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        // client is also used inside the synchronized onBound and onEntityUpdated, so it is
        // cleared under the same lock.
        synchronized (this) {
            if (client != null) {
                client.removeEntityUpdatedListener(this);
                client = null;
            }
        }

        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent aIntent, int flags, int startId) {
        // Intents without an action are ignored; the result of super.onStartCommand is returned
        // for every intent.
        if (aIntent != null && aIntent.getAction() != null) {
            switch (aIntent.getAction()) {
                case "com.qualeno.lifx.onboarding.OnboardingService.connect":
                    try {
                        // Connection failures become error broadcasts instead of propagating out
                        // of onStartCommand.
                        connect((FreshDevice) aIntent.getParcelableExtra("com.qualeno.lifx.onboarding.OnboardingService.device"));
                    } catch (OnboardingException e) {
                        reportError(e);
                    }
                    break;
                case "com.qualeno.lifx.onboarding.OnboardingService.onboard":
                    try {
                        onboard((FreshDevice) aIntent.getParcelableExtra("com.qualeno.lifx.onboarding.OnboardingService.device"), (AccessPoint) aIntent.getParcelableExtra("com.qualeno.lifx.onboarding.OnboardingService.access_point"), aIntent.getStringExtra("com.qualeno.lifx.onboarding.OnboardingService.password"));
                    } catch (OnboardingException e) {
                        reportError(e);
                    }
                    break;
                case "com.qualeno.lifx.onboarding.OnboardingService.restore":
                    restoreWifi();
                    break;
                case "com.qualeno.lifx.onboarding.OnboardingService.access_points":
                    // Resends the list gathered so far, for a receiver that missed the earlier
                    // wifi_complete broadcast; nothing is sent while the list is null or empty.
                    if (accessPoints != null && accessPoints.size() > 0) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.qualeno.lifx.onboarding.OnboardingService.wifi_complete").putParcelableArrayListExtra("com.qualeno.lifx.onboarding.OnboardingService.access_points", new ArrayList<>(accessPoints)));
                    }
                    break;
            }
        }
        return super.onStartCommand(aIntent, flags, startId);
    }

    /**
     * Only broadcasts the exception under the error action; state is left unchanged.
     */
    private void reportError(OnboardingException exception) {
        progressListener.get();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.qualeno.lifx.onboarding.OnboardingService.error").putExtra("com.qualeno.lifx.onboarding.OnboardingService.error", exception));
    }

    /**
     * Every call broadcasts the state name, even when it equals the current state; Completed also
     * calls stopSelf, which leads to onDestroy skipping restoreWifi.
     */
    private synchronized void setState(OnboardingState state) {
        Timber.d("STATE: %s", state);
        this.state = state;
        progressListener.get();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.qualeno.lifx.onboarding.OnboardingService.state").putExtra("com.qualeno.lifx.onboarding.OnboardingService.state", state.name()));
        if (state == OnboardingState.Completed) stopSelf();
    }

    private void connect(FreshDevice toDevice) throws OnboardingException.DeviceConnectionException {
        connectToDevice(OnboardingState.ConnectingToDevice, toDevice);
    }

    /**
     * Stops discovery, records the device and saves the phone's current network before asking
     * WifiConnection to join the device's own network; the result arrives later through
     * onWifiConnected or onConnectFailed.
     */
    private void connectToDevice(OnboardingState withState, FreshDevice toDevice) throws OnboardingException.DeviceConnectionException {
        // Stop discovery
        startService(new Intent(this, LifxService.class).putExtra("com.qualeno.lifx.service.LifxService.discovery", false));

        device = toDevice;

        // A scanner tied to a different device is discarded; one for the same device is kept for
        // reuse.
        if (scanner != null && !device.equals(scanner.device)) {
            scanner.stop();
            scanner = null;
        }

        setState(withState);

        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            // Read again on every call, so a retry records whichever network the phone is on at
            // that moment.
            networkId = info.getNetworkId();
        }
        wifiChanged |= WifiConnection.setNetworkSwitching(this, false);

        // Devices with isLifxBulb true are joined with a fixed passphrase; all others are joined
        // with no passphrase.
        String passphrase = toDevice.isLifxBulb() ? "lifx1234" : null;
        // A false return means the request could not be started: the state returns to Unstarted
        // without a broadcast, the scanner and collected list are dropped, and the caller gets
        // DeviceConnectionException.
        if (!WifiConnection.instance.connect(this, null, toDevice.name, passphrase, 1, this)) {
            state = OnboardingState.Unstarted;
            if (scanner != null) {
                scanner.stop();
                scanner = null;
            }

            synchronized (this) {
                accessPoints = null;
            }

            throw new OnboardingException.DeviceConnectionException();
        }
    }

    /**
     * Runs from handler message 4, two seconds after the phone joins the device network, and from
     * onWifiConnected in ReconnectingToDevice; a scanner for the same device is reused.
     */
    private void startScan() {
        setState(OnboardingState.ReceivingNetworks);

        if (scanner != null && !device.equals(scanner.device)) {
            scanner.stop();
            scanner = null;
        }
        if (scanner == null) {
            scanner = new AccessPointScanner(this, device, this);
        }

        // Reset the scanner and restart it with a 20 second timeout
        AccessPointScanner scanner = this.scanner;
        // The service socket is null until sendAccessPointMessage or a reconnect in
        // onSocketStateChanged assigns it.
        SocketGeneric socket = this.socket;
        scanner.currentSocket = null;
        scanner.handler.removeMessages(5157);
        scanner.pollCount = 0;
        scanner.handler.removeMessages(4411);
        // The scanner starts with a pollCount of 0 and an attemptsLeft of 4.
        scanner.attemptsLeft = 4;
        scanner.finished = false;
        scanner.handler.sendEmptyMessageDelayed(4411, 20000L);
        scanner.start(socket);
    }

    @Override
    public final void onAccessPointReceived(AccessPoint accessPoint) {
        // Locked because handler message 1 copies the same set under this lock.
        synchronized (this) {
            if (accessPoints == null) {
                accessPoints = new TreeSet<>();
            }
            // add returns false for an entry equal to one already held, so each access point is
            // broadcast once, together with the whole list so far.
            if (accessPoints.add(accessPoint)) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.qualeno.lifx.onboarding.OnboardingService.wifi_added").putExtra("com.qualeno.lifx.onboarding.OnboardingService.access_point", accessPoint).putExtra("com.qualeno.lifx.onboarding.OnboardingService.access_points", new ArrayList<>(accessPoints)));

                progressListener.get();
            }
            // Debounces completion: each new result pushes message 1 two seconds ahead, so with
            // results at 0, 1.5 and 3 seconds the list is declared complete at 5 seconds.
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 2000);
        }
    }

    @Override
    public final void onScanFailed() {
        reportError(new OnboardingException.WifiListingFailedException());
    }

    /**
     * A null device or the current device reuses the scanner's socket and needs a scan to have
     * run. Any other device is joined first in ReconnectingToDevice; onWifiConnected then scans
     * and calls back here, taking the first branch.
     */
    private void onboard(FreshDevice device, AccessPoint accessPoint, String password) throws OnboardingException.DeviceConnectionException {
        if (device == null || device.equals(this.device)) {
            if (scanner == null) {
                throw new IllegalStateException("Onboarding must only be started after access point scanning is complete");
            } else {
                // Stop discovery
                startService(new Intent(this, LifxService.class).putExtra("com.qualeno.lifx.service.LifxService.discovery", false));

                this.accessPoint = accessPoint;
                this.password = password;

                setState(OnboardingState.ReconnectingToDevice);
                sendAccessPointMessage(scanner.getSocket());
            }
        } else {
            this.accessPoint = accessPoint;
            this.password = password;

            connectToDevice(OnboardingState.ReconnectingToDevice, device);
        }
    }

    /**
     * An unconnected socket is only asked to connect; onSocketStateChanged calls back here when it
     * connects. A connected socket becomes the service socket, a UDP socket is opened for replies,
     * and the message is sent.
     */
    private void sendAccessPointMessage(SocketGeneric socket) {
        if (scanner == null) {
            throw new IllegalStateException("Onboarding must only be started after access point scanning is complete");
        } else {
            socket.addConnectionStateListener(this);
            if (socket.getSocketState() != SocketGeneric.SocketState.CONNECTED) {
                socket.connect();
            } else {
                if (this.socket != null) {
                    this.socket.disconnect();
                }
                // The earlier socket is closed before the new one takes its place, so only the
                // newest socket passes the identity checks in onSocketStateChanged.
                this.socket = socket;
                udpSocket = new SocketUDP();
                udpSocket.addMessageListener(this);
                udpSocket.connect();
                socket.addMessageListener(this);
                // From this state on, a disconnect of the service socket posts message 2, which
                // moves the phone onto the chosen access point.
                setState(OnboardingState.AccessPointMessageSent);

                lightId = scanner.deviceId;

                AccessPoint ap = accessPoint;
                String pw = password;
                // The message carries the access point and password, with the device id from the
                // scan in its header.
                socket.sendData(ap.toMessage(pw).setHeader(lightId).toData());
            }
        }
    }

    @Override
    public void onDataReceived(SocketGeneric socket, byte[] data, String deviceLUID, int sequence) {
        Message message = Message.createMessage(data, deviceLUID);
        if (message != null) {
            if (message instanceof Wifi.StateAccessPointMessage) {
                setState(OnboardingState.AccessPointMessageAcknowledged);

                if (this.socket != null) {
                }
            } else if (message instanceof Wifi.StateMessage) {
                Wifi.Status status = ((Wifi.StateMessage) message).getPayload().getStatus();
                switch (status) {
                    case CONNECTING:
                        setState(OnboardingState.AccessPointMessageDeviceConnecting);
                        break;
                    case CONNECTED:
                        setState(OnboardingState.AccessPointMessageDeviceConnected);
                        break;
                    case FAILED:
                        reportError(new OnboardingException.IncorrectPasswordException());
                        break;
                }
            }
        }
    }

    /**
     * Rejoins the saved network once and removes the device's network entry; enableNetwork with
     * true disables the other configured networks so the phone picks the saved one.
     */
    private synchronized void restoreWifi() {
        if (networkId != -1) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
            networkId = -1;
        }
        if (device != null) {
            device.removeFromWifi(this);
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            // Sends the collected list as wifi_complete; returns false when nothing has been
            // collected yet.
            case 1: {
                boolean handled = false;
                synchronized (this) {
                    if (accessPoints != null) {
                        handled = true;
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.qualeno.lifx.onboarding.OnboardingService.wifi_complete").putParcelableArrayListExtra("com.qualeno.lifx.onboarding.OnboardingService.access_points", new ArrayList<>(accessPoints)));

                        OnboardProgressListener listener = progressListener.get();
                        if (listener != null) {
                            if (accessPoints == null) {
                                Collections.emptySet();
                            } else {
                                Collections.unmodifiableSet(accessPoints);
                            }
                        }
                    }
                }
                return handled;
            }
            // Moves the phone onto the chosen access point. An empty password counts as none, and
            // a secured network without one raises IncorrectPasswordException with no attempt. For
            // example, an open network with password "" connects with null and cipher 0, while a
            // secured network with "" only reports the error.
            case 2:
                if (accessPoint != null) {
                    setState(OnboardingState.ReconnectingWifi);
                    Timber.d("Connecting phone to %s", accessPoint);

                    wifiChanged |= WifiConnection.setNetworkSwitching(this, false);
                    AccessPoint ap = accessPoint;
                    String pw = password;
                    if (pw != null && pw.length() == 0) {
                        pw = null;
                    }

                    if (pw == null && ap.security != Wifi.Security.OPEN) {
                        reportError(new OnboardingException.IncorrectPasswordException());
                        return true;
                    }

                    int cipher;
                    switch (ap.security) {
                        case OPEN:
                            cipher = 0;
                            break;
                        default:
                            cipher = 1;
                            break;
                    }
                    WifiConnection.instance.connect(this, null, ap.getName(), pw, cipher, this);
                }
                return true;
            // Reached 30 seconds after onBound or handleLight when the light has not been
            // confirmed; it reports a connection error and starts over by rejoining the device,
            // ignoring a second failure.
            case 3:
                reportError(new OnboardingException.DeviceConnectionException());
                try {
                    connect(device);
                } catch (OnboardingException e) {
                    // Ignored
                }
                return true;
            case 4:
                startScan();
                return true;
        }
        return false;
    }

    private void disconnectUdp() {
        if (udpSocket != null) {
            udpSocket.removeMessageListener(this);
            udpSocket.disconnect();
            udpSocket = null;
        }
    }

    /**
     * Branches first on the onboarding stage, then on the socket event. In ReconnectingToDevice a
     * drop of the service socket makes the scanner create and connect a fresh one. On CONNECTED,
     * or after such a drop, the socket that reported is passed to sendAccessPointMessage.
     */
    @Override
    public void onSocketStateChanged(SocketGeneric socket, SocketGeneric.SocketState state) {
        switch (this.state) {
            case ReconnectingToDevice:
                switch (state) {
                    case DISCONNECTED:
                        if (this.socket == socket) {
                            this.socket = scanner.createSocket();
                            this.socket.addConnectionStateListener(this);
                            this.socket.connect();
                        }
                        break;
                    case CONNECTED:
                        break;
                    default:
                        return;
                }
                sendAccessPointMessage(socket);
                break;
            // A drop of the service socket after the message was sent closes UDP, clears the
            // socket and posts message 2 to rejoin the chosen access point; the message is resent
            // only when a socket reports CONNECTED.
            case AccessPointMessageSent:
                switch (state) {
                    case DISCONNECTED:
                        if (this.socket == socket) {
                            disconnectUdp();
                            this.socket = null;
                            handler.sendEmptyMessage(2);
                        }
                        return;
                    case CONNECTED:
                        break;
                    default:
                        return;
                }
                sendAccessPointMessage(socket);
                break;
            // After the device acknowledges, only a disconnect matters; it hands over to message 2
            // just as in AccessPointMessageSent.
            case AccessPointMessageAcknowledged:
            case AccessPointMessageDeviceConnecting:
            case AccessPointMessageDeviceConnected:
                if (state == SocketGeneric.SocketState.DISCONNECTED) {
                    if (this.socket == socket) {
                        disconnectUdp();
                        this.socket = null;
                        handler.sendEmptyMessage(2);
                    }
                }
                break;
        }
    }

    @Override
    public boolean isAlreadyConnected(WifiInfo wifiInfo, String quotedSsid) {
        return onWifiConnected(wifiInfo);
    }

    @Override
    public void onConnected() {
    }

    /**
     * Returns true when the connection moved the flow on. In ConnectingToDevice a match schedules
     * the scan; in ReconnectingWifi a match on the access point name starts validation; in
     * ReconnectingToDevice the scan and onboard are rerun.
     */
    public final boolean onWifiConnected(WifiInfo withInfo) {
        Timber.d("WifiConnection to %s during %s", withInfo.getSSID(), this.state);
        switch (state) {
            case ConnectingToDevice:
                if (device != null) {
                    boolean matches;
                    if (withInfo != null) {
                        // isLifxBulb devices are matched by a fixed SSID fragment, others by a
                        // BSSID containing the device address.
                        if (device.isLifxBulb()) {
                            String ssid = withInfo.getSSID();
                            matches = ssid != null && ssid.contains("LIFX Bulb");
                        } else {
                            String bssid = withInfo.getBSSID();
                            matches = bssid != null && bssid.contains(device.address);
                        }
                    } else {
                        matches = false;
                    }
                    if (matches) {
                        // Waits two seconds on the device network before message 4 starts the
                        // scan.
                        handler.sendEmptyMessageDelayed(4, 2000);
                        return true;
                    }
                }
                break;

            case ReconnectingWifi:
                AccessPoint ap = accessPoint;
                if (ap != null && withInfo != null && withInfo.getSSID() != null && withInfo.getSSID().contains(ap.getName())) {
                    setState(OnboardingState.Validating);
                    // Asks the discovery service to drop its entry for the light id and resume
                    // discovery, then binds; onBound continues the check.
                    startService(new Intent(this, LifxService.class).putExtra("com.qualeno.lifx.service.LifxService.clear_device", lightId.toString()).putExtra("com.qualeno.lifx.service.LifxService.discovery", true));
                    serviceConnection = LifxService.connect(this, this);
                    return true;
                }
                break;

            case ReconnectingToDevice:
                try {
                    startScan();
                    onboard(device, accessPoint, password);
                } catch (OnboardingException e) {
                    reportError(e);
                }
                return true;
        }
        return false;
    }

    /**
     * In ConnectingToDevice the state moves to ReceivingNetworks without a broadcast and a listing
     * error is reported. In ReconnectingWifi a reconnect error is reported and the flow restarts
     * by joining the device. Every other state only reports the error.
     */
    @Override
    public final void onConnectFailed() {
        Timber.d("WifiConnection failed during %s", state);
        switch (state) {
            case ConnectingToDevice:
                this.state = OnboardingState.ReceivingNetworks;
                reportError(new OnboardingException.WifiListingFailedException());
                break;

            case ReconnectingWifi:
                reportError(new OnboardingException.ReconnectFailedException());
                try {
                    connect(device);
                } catch (OnboardingException e) {
                    reportError(e);
                }
                break;

            case ReconnectingToDevice:
            default:
                reportError(new OnboardingException.ReconnectFailedException());
        }
    }

    @Override
    public synchronized void onBound(LifxService service) {
        client = service.getClient();
        client.addEntityUpdatedListener(this);
        client.setCloudEnabled(false);

        Light l;
        if ((l = client.getLight(lightId)) == null) {
            for (Light candidate : client.getAllLights()) {
                if (lightId.equalTargets(candidate.getId())) {
                    handleLight(candidate);
                    // Cleared whether or not handleLight completed, so no timeout is posted and
                    // the next entity update unregisters this listener.
                    lightId = null;
                    break;
                }
            }
            if (lightId != null) {
                handler.sendEmptyMessageDelayed(3, 30000);
            }
        } else {
            handleLight(l);
        }
    }

    @Override
    public void onUnbound() {
        if (client != null) {
            client.removeEntityUpdatedListener(this);
            client = null;
        }
    }

    @Override
    public synchronized void onEntityUpdated(Entity entity) {
        Light l;
        if (lightId == null) {
            client.removeEntityUpdatedListener(this);
        } else if (entity instanceof Light && lightId.equalTargets(entity.getId())) {
            handleLight((Light) entity);
        } else if (entity instanceof LightEntity) {
            LightTarget entityTarget = ((LightEntity) entity).getLightTarget();
            if (entityTarget instanceof LightCollection) {
                for (Iterator<Light> iterator = ((LightCollection) entityTarget).iterator(); iterator.hasNext(); ) {
                    l = iterator.next();
                    if (lightId.equalTargets(l.getId())) {
                        handleLight(l);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A reachable light not owned by the user completes onboarding: the device network is removed,
     * the timeout cancelled and the light id broadcast. A reachable owned light restarts the 30
     * second timeout; an unreachable one changes nothing.
     */
    private void handleLight(Light l) {
        boolean reachable = l.getReachability().isReachable();
        if (reachable && !l.isOwnedByUser()) {
            if (device != null) {
                device.removeFromWifi(this);
            }
            lightId = null;
            handler.removeMessages(3);
            setState(OnboardingState.Completed);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.qualeno.lifx.onboarding.OnboardingService.onboard_complete").putExtra("com.qualeno.lifx.onboarding.OnboardingService.device", l.getId().toString()));

            progressListener.get();
        } else if (reachable) {
            handler.removeMessages(3);
            handler.sendEmptyMessageDelayed(3, 30000);
        }
    }

    /** Told of onboarding progress; the service holds it weakly. */
    public interface OnboardProgressListener {
    }

    /**
     * Returned by onBind, a new one per bind, giving the bound caller a direct reference to this
     * service.
     */
    public static class OnboardBinder extends Binder {
        public final OnboardingService service;

        OnboardBinder(OnboardingService service) {
            this.service = service;
        }
    }
}
