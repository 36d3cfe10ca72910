/*
 * Keeps one Client alive in a bound, sticky Android service and keeps the client's cloud and LAN
 * access matched to the network the device is on. Connectivity broadcasts and a Wi-Fi network
 * callback both lead to refreshConnectivity, which chooses between cloud, LAN and direct device
 * scanning. Client callbacks become numbered messages on a shared static handler, and
 * handleMessage rebroadcasts them as local intents. Binding resumes the service; the last unbind
 * schedules a pause 15 seconds later that releases the multicast lock, network request and
 * receiver and disconnects the client. onCreate has to run first, since it builds the handler that
 * every other path posts to.
 */
package com.qualeno.lifx.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.core.Client;
import com.qualeno.core.ClientExtension;
import com.qualeno.core.OnEntityUpdatedListener;
import com.qualeno.core.auth.DefaultConfigurationStore;
import com.qualeno.core.cloud.CloudLog;
import com.qualeno.core.cloud.CloudRequestManager;
import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.PendingResult;
import com.qualeno.core.entity.command.ReactiveCommand;
import com.qualeno.core.entity.scenes.SceneManager;
import com.qualeno.core.entity.scheduling.ScheduleManager;
import com.qualeno.core.transport.rx.UdpTransport;
import com.qualeno.core.util.Log;
import com.qualeno.core.util.LogBuffer;
import com.qualeno.core.util.NetworkUtil;
import com.qualeno.lifx.onboarding.FreshDevice;
import com.qualeno.lifx.util.NetworkEnforcer;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import timber.log.Timber;

public class LifxService extends Service implements
        Handler.Callback,
        Client.OnDeviceRequiresOTAListener,
        OnEntityUpdatedListener,
        CloudRequestManager.InvalidAuthTokenListener,
        SceneManager.OnSceneUpdatedListener,
        ScheduleManager.OnScheduleUpdatedListener,
        DirectOTAScanner.DirectOTAScannerListener {
    /**
     * Read only in onCreate, so it has to be set before the service is created for it to take
     * effect.
     */
    public static boolean useClientExtension = false;

    /**
     * Static and replaced on each onCreate. Codes 1 and 2 flush entity updates, 3 pauses if
     * unbound, 4 refreshes connectivity, and 5 to 20 become schedule, scene, logout and OTA
     * broadcasts.
     */
    private static Handler handler;
    /**
     * Set by onBind and onRebind and cleared by onUnbind; pauseIfUnbound and the no-network branch
     * of refreshConnectivity only pause while it is false.
     */
    private static boolean bound;
    private static boolean paused;
    /**
     * Non-null only between acquireNetwork and pause or onDestroy; null means the lock has been
     * released.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * Typed as Object and cast back to ConnectivityManager.NetworkCallback only behind the SDK
     * check in releaseNetwork.
     */
    private Object networkCallback;
    private Client client;
    /**
     * The SSID most recently broadcast through ACTION_SSID_CHANGED; it is null off Wi-Fi, with no
     * network, and after a pause.
     */
    private String ssid;
    /**
     * Entity ids gathered by onEntityUpdated and sent together in one ACTION_ENTITIES_UPDATED
     * broadcast; reads and writes hold this set's own monitor.
     */
    private final Set<LUID> pendingEntityIds = new HashSet<>();

    private boolean directOtaMode;

    /** Set while onboarding has taken the client's network away (ReactiveOnboardingProcessor). */
    public boolean isDisabled;
    private DirectOTAScanner directOtaScanner = null;

    /**
     * Every ACTION_ constant is sent through LocalBroadcastManager, so only receivers registered
     * with that manager in this process get them.
     */
    public static final String ACTION_SSID_CHANGED = "com.qualeno.lifx.service.LifxService.ssid_changed";
    public static final String EXTRA_SSID = "com.qualeno.lifx.service.LifxService.ssid";

    public static final String ACTION_FORCE_LOG_OUT = "com.qualeno.lifx.service.LifxService.force_log_out";
    public static final String ACTION_ENTITIES_UPDATED = "com.qualeno.lifx.service.LifxService.entities_updated";
    /**
     * Holds the updated ids as the string list built by LUID.toStrings.
     */
    public static final String EXTRA_IDS = "com.qualeno.lifx.service.LifxService.ids";
    /**
     * A true boolean under this key in a start intent discards the client and builds a new one for
     * a new user; see onStartCommand.
     */
    public static final String EXTRA_ACTION_LOG_OUT = "com.qualeno.lifx.service.LifxService.logout";
    private static final String EXTRA_CLEAR_DEVICE = "com.qualeno.lifx.service.LifxService.clear_device";
    public static final String ACTION_SCHEDULES_UPDATED = "com.qualeno.lifx.service.LifxService.schedules_updated";
    public static final String ACTION_SCHEDULES_CREATE_FAILED = "com.qualeno.lifx.service.LifxService.schedules_create_failed";
    public static final String ACTION_SCHEDULE_DELETE_FAILED = "com.qualeno.lifx.service.LifxService.schedule_delete_failed";
    public static final String ACTION_SCHEDULE_EDIT_FAILED = "com.qualeno.lifx.service.LifxService.schedule_edit_failed";
    public static final String ACTION_SCHEDULES_CREATE_SUCCESS = "com.qualeno.lifx.service.LifxService.schedules_create_success";
    public static final String ACTION_SCHEDULE_DELETE_SUCCESS = "com.qualeno.lifx.service.LifxService.schedule_delete_success";
    public static final String ACTION_SCHEDULE_EDIT_SUCCESS = "com.qualeno.lifx.service.LifxService.schedule_edit_success";
    public static final String ACTION_OTA_REQUIRED = "com.qualeno.lifx.service.LifxService.ota_required";
    public static final String EXTRA_DEVICE_ID = "com.qualeno.lifx.service.LifxService.device_id";

    public static final String ACTION_SCENES_UPDATED = "com.qualeno.lifx.service.LifxService.scenes_updated";
    public static final String ACTION_SCENE_CREATE_FAILED = "com.qualeno.lifx.service.LifxService.scene_create_failed";
    public static final String ACTION_SCENE_DELETE_FAILED = "com.qualeno.lifx.service.LifxService.scene_delete_failed";
    public static final String ACTION_SCENE_EDIT_FAILED = "com.qualeno.lifx.service.LifxService.scene_edit_failed";
    public static final String ACTION_SCENE_CREATE_SUCCESS = "com.qualeno.lifx.service.LifxService.scene_create_success";
    public static final String ACTION_SCENE_DELETE_SUCCESS = "com.qualeno.lifx.service.LifxService.scene_delete_success";
    public static final String ACTION_SCENE_EDIT_SUCCESS = "com.qualeno.lifx.service.LifxService.scene_edit_success";

    /**
     * When a start intent has this key, its boolean goes to client.setNetworkEnabled, and
     * connectivity is then refreshed.
     */
    public static final String EXTRA_ACTION_DISCOVERY = "com.qualeno.lifx.service.LifxService.discovery";

    /** Settings (default preferences) for where LAN discovery broadcasts go and the bulbs' UDP port. */
    public static final String LAN_BROADCAST_ADDRESS_KEY = "lan_broadcast_address";
    public static final String LAN_PORT_KEY = "lan_port";
    /** Setting: the address that the firmware server binds and names to the lights (NetworkUtil.serverAddress). */
    public static final String OTA_SERVER_ADDRESS_KEY = "ota_server_address";

    @Override
    public void onAuthTokenInvalid() {
        // Code 12 makes handleMessage send ACTION_FORCE_LOG_OUT from the handler's thread,
        // whatever thread this callback runs on.
        handler.sendEmptyMessage(12);
    }

    public interface OnBindListener {
        void onBound(LifxService service);
        void onUnbound();
    }

    /**
     * Binds with BIND_AUTO_CREATE and passes the service to listener once it is connected. The
     * caller passes the returned connection to unbindService later. Throws at once if the system
     * refuses the bind.
     */
    public static ServiceConnection connect(Context context, OnBindListener listener) {
        Intent intent = new Intent(context, LifxService.class);
        ServiceBinding binding = new ServiceBinding(listener);
        if (!context.bindService(intent, binding, Service.BIND_AUTO_CREATE))
            throw new RuntimeException(String.format("Unable to bind to service, did you forget to add <service android:name=\"%s\" /> to the manifest?", LifxService.class.getName()));

        return binding;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Pause when the task is swiped away
        pause();
    }

    /**
     * A background thread binds only long enough to read the service's client and completes result
     * with it. If bindService fails, result completes with a null client.
     */
    public static PendingResult<ClientResult> requestClient(Context context) {
        final PendingResult<ClientResult> result = new PendingResult<>();
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Singleton access
                synchronized (LifxService.class) {
                    // The class-level monitor around this block makes concurrent requests bind and
                    // unbind one after another.
                    final Object lock = new Object();
                    // Create the binding
                    ServiceConnection connection = new ServiceBinding(new OnBindListener() {
                        @Override
                        public void onBound(LifxService service) {
                            // The requesting thread holds lock from before bindService until wait
                            // releases it, so this block can't notify before the wait has started.
                            synchronized (lock) {
                                result.onRequestCompleted(new ClientResult(service.getClient()));
                                lock.notify();
                            }
                        }

                        @Override
                        public void onUnbound() {
                        }
                    });

                    // Lock
                    synchronized (lock) {
                        // Bind to the service, if that fails then we've failed, otherwise we wait to
                        // receive the client
                        if (appContext.bindService(new Intent(appContext, LifxService.class), connection, BIND_AUTO_CREATE)) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                            }

                            // We're done, unbind
                            appContext.unbindService(connection);
                        }
                        else result.onRequestCompleted(new ClientResult(null));
                    }
                }
            }
        }).start();

        // Return the pending result
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Removing code 3 cancels a pause still pending from an earlier onUnbind. For example, an
        // unbind followed by a new bind 10 s later keeps the service running without pausing.
        bound = true;
        handler.removeMessages(3);
        resume();
        return new ServiceBinding.LifxServiceBinder(LifxService.this);
    }

    @Override
    public void onRebind(Intent intent) {
        // Later binds come here instead of onBind because onUnbind returns true; the pending pause
        // is cancelled the same way.
        bound = true;
        handler.removeMessages(3);
        resume();
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        LogBuffer.d("onUnbind", "Unbound, delayed pausing");
        // The pause waits 15000 ms, and pauseIfUnbound checks bound again when it fires.
        handler.sendEmptyMessageDelayed(3, 15000);
        // Returning true makes the system call onRebind rather than onBind for the next client.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, which changes nothing here.
        if (intent != null) {
            if (intent.getBooleanExtra(EXTRA_ACTION_LOG_OUT, false)) {
                Timber.d("Performing log out");

                // Clean up the previous client
                client.disconnect();
                client.removeEntityUpdatedListener(this);
                client.removeScheduleUpdateListener(this);

                // The old user's stored data is cleared after the old client is gone and before
                // the new AndroidCloudConfiguration is built.
                client = null;

                // Clear all of the stored data for the old user
                AndroidCloudConfiguration.clearStoredData(LifxService.this);

                // Create a new client
                client = new Client(new AndroidCloudConfiguration(this, getCloudEndpoint(), getBrokerHost(), getBrokerPort()), this, AndroidSchedulers.mainThread());
                client.addEntityUpdatedListener(LifxService.this);
                client.addScheduleUpdateListener(LifxService.this);
                client.addSceneUpdateListener(LifxService.this);
                client.setDeviceRequiresOTAListener(LifxService.this);

                // Gives the new client the current network state straight away instead of waiting
                // for the next connectivity broadcast.
                refreshConnectivity();
            }
            else {
                // The extra holds the light's id as a string, which is turned back into a LUID for
                // removal.
                if (intent.hasExtra(EXTRA_CLEAR_DEVICE))
                    client.removeLight(new LUID(intent.getStringExtra(EXTRA_CLEAR_DEVICE)));

                if (intent.hasExtra(EXTRA_ACTION_DISCOVERY)) {
                    client.setNetworkEnabled(intent.getBooleanExtra(EXTRA_ACTION_DISCOVERY, true));
                    refreshConnectivity();
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Built before anything else here, because acquireNetwork's callback and
        // refreshConnectivity both post to it.
        handler = new Handler(this);

        acquireNetwork();
        // The LAN transport and firmware server settings are applied from preferences before any
        // client is created.
        applyLanSettings();
        // Commands hand their cloud results back on the main thread, where the client's lights change
        ReactiveCommand.setScheduler(AndroidSchedulers.mainThread());

        // On this path none of this service's listeners are added to the client.
        if (useClientExtension) {
            client = new ClientExtension(new AndroidCloudConfiguration(this, getCloudEndpoint(), getBrokerHost(), getBrokerPort()), this, AndroidSchedulers.mainThread());
        }
        else {
            client = new Client(new AndroidCloudConfiguration(this, getCloudEndpoint(), getBrokerHost(), getBrokerPort()), this, AndroidSchedulers.mainThread());
            client.addEntityUpdatedListener(this);
            client.addScheduleUpdateListener(this);
            client.addSceneUpdateListener(this);
            client.setDeviceRequiresOTAListener(this);
        }
        // Sets cloud and LAN for whichever network is active at creation.
        refreshConnectivity();

        // Registered once the client exists, since the receiver's message leads to
        // refreshConnectivity, which uses client.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private String getCloudEndpoint() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String cloudEndpoint = preferences.getString(DefaultConfigurationStore.Companion.getCloudEndpointKey(), DefaultConfigurationStore.Companion.getDefaultCloudEndpoint());
        // A missing key or an empty stored string both give the default endpoint; getBrokerHost
        // works the same way.
        return (cloudEndpoint.length() == 0) ? DefaultConfigurationStore.Companion.getDefaultCloudEndpoint() : cloudEndpoint;
    }

    private String getBrokerHost() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String brokerHost = preferences.getString(DefaultConfigurationStore.Companion.getBrokerHostKey(), DefaultConfigurationStore.Companion.getDefaultBrokerHost());
        return (brokerHost.length() == 0) ? DefaultConfigurationStore.Companion.getDefaultBrokerHost() : brokerHost;
    }

    private int getBrokerPort() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getInt(DefaultConfigurationStore.Companion.getBrokerPortKey(), DefaultConfigurationStore.Companion.getDefaultBrokerPort());
    }

    /**
     * A missing or empty address, or a missing port, keeps the transport's own value.
     */
    private void applyLanSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String address = preferences.getString(LAN_BROADCAST_ADDRESS_KEY, "");
        try {
            // An address that fails to resolve is logged and the earlier broadcast address is
            // kept.
            if (address.length() > 0)
                UdpTransport.setBroadcastAddress(InetAddress.getByName(address));
        } catch (UnknownHostException e) {
            LogBuffer.d("LifxService", "Unknown broadcast address %s", address);
        }
        // The fallback is the transport's current port, so a missing key leaves the port as it is.
        UdpTransport.setDestinationPort(preferences.getInt(LAN_PORT_KEY, UdpTransport.getDestinationPort()));
        String serverAddress = preferences.getString(OTA_SERVER_ADDRESS_KEY, "");
        // An empty or missing firmware server address is passed on as null.
        NetworkUtil.setServerAddress(serverAddress.length() > 0 ? serverAddress : null);
    }

    /**
     * Synchronized with resume so a pause and a resume can't interleave. Does nothing while a
     * client is bound again or the service is already paused.
     */
    private synchronized void pauseIfUnbound() {
        if (!bound && !paused)
            pause();
        else
            Timber.d("Not Pausing...");
    }

    /**
     * Releases what resume and onCreate acquired, clears the SSID, disconnects the client and
     * marks the service paused.
     */
    private void pause() {
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }

        // Receivers get ACTION_SSID_CHANGED with a null SSID if one was set before.
        updateSsid(null);

        Timber.d("Pausing");

        try {
            // Throws IllegalArgumentException when the receiver isn't registered, for example when
            // onTaskRemoved pauses a service that is already paused; that case is ignored.
            unregisterReceiver(connectivityReceiver);
        }
        catch(IllegalArgumentException ignored) {
        }

        client.disconnect();

        releaseNetwork();

        paused = true;
    }

    private synchronized void resume() {
        // Only a paused service does anything here. After onCreate paused is false and the lock,
        // network request and receiver are already in place.
        if (paused) {
            acquireNetwork();

            // The client reconnects before refreshConnectivity sets its cloud and LAN state for
            // the current network.
            client.reconnect();
            refreshConnectivity();

            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            paused = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Listeners are removed first so the client stops posting to the handler while the service
        // winds down.
        client.removeEntityUpdatedListener(this);
        client.removeScheduleUpdateListener(this);
        client.removeSceneUpdateListener(this);

        synchronized (this) {
            // When paused, pause has already released the lock, the network request and the
            // receiver, so they are released here only otherwise.
            if (!paused) {
                if (multicastLock != null) {
                    multicastLock.release();
                    multicastLock = null;
                }

                releaseNetwork();
                unregisterReceiver(connectivityReceiver);
            }
        }

        client.disconnect();
        Timber.d("Destroying");
    }

    public Client getClient() {
        return client;
    }

    /** The app's user agent, as MainActivity gives it on binding. */
    private String userAgent;

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    private void updateSsid(String value) {
        // Broadcasts only on a real change: null to null or equal strings send nothing, "home" to
        // null sends null, and null to "home" sends "home".
        if (value == null && this.ssid != null || (value != null && !value.equals(this.ssid))) {
            this.ssid = value;

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SSID_CHANGED)
                    .putExtra(EXTRA_SSID, this.ssid));
        }
    }

    /**
     * Adds every current light's serial number to a stored set. When more than two days have
     * passed since the last successful upload, sends the whole set with reason. The stored
     * timestamp defaults to 0, so the first call always sends.
     */
    public void uploadDeviceLog(String reason) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(LifxService.this);
        final long timeStamp = sharedPrefs.getLong("com.qualeno.lifx.service.LifxService.device_log_time_stamp", 0L);
        final long now = System.currentTimeMillis();
        final long timeSinceLast = now - timeStamp;

        final LightCollection collection = getClient().getAllLights();
        Set<String> serialNumbers = new HashSet<>();
        Light light;
        // The for's update clause runs after the body has assigned light, so each light adds its
        // serial once.
        for (Iterator i = collection.iterator(); i.hasNext(); serialNumbers.add(light.getId().getSerialNumber()))
            light = (Light)i.next();

        Set<String> preferenceSerials = sharedPrefs.getStringSet("com.qualeno.lifx.service.LifxService.device_log_serial", new HashSet<String>());
        preferenceSerials.addAll(serialNumbers);
        // commit writes synchronously, so the merged set is stored before any upload starts.
        sharedPrefs.edit().putStringSet("com.qualeno.lifx.service.LifxService.device_log_serial", preferenceSerials).commit();
        // send all logs if we last sent over two days ago
        if (timeSinceLast > 172800000L)
            getClient().logDeviceSerials(reason, preferenceSerials, now, new CloudLog.CloudLogRequestListener() {
                // On failure the timestamp and the set stay as they were, so the serials remain
                // queued and any later call retries.
                @Override
                public void onCloudLogRequestFailed() { }

                @Override
                public void onCloudLogRequestCompleted() {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LifxService.this).edit();
                    // Stores now, the time read before the upload started, not the time it
                    // completed.
                    editor.putLong("com.qualeno.lifx.service.LifxService.device_log_time_stamp", now).commit();

                    // Writing null removes the stored set, so the next merge starts from the
                    // lights present at that call.
                    editor.putStringSet("com.qualeno.lifx.service.LifxService.device_log_serial", null).commit();
                    editor.commit();
                }
            });
    }

    @SuppressLint("NewApi")
    private void acquireNetwork() {
        // Create a multicast lock
        if (multicastLock == null) {
            // An existing lock is kept, so repeated calls hold at most one multicast lock.
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
            multicastLock = wifiManager.createMulticastLock("lifx discovery");
            multicastLock.acquire();
        }

        // From Lollipop on, also asks the system for a Wi-Fi network and binds the process to it
        // while that network is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Process sockets now go over this Wi-Fi network even when another network is
                    // the system default.
                    ConnectivityManager.setProcessDefaultNetwork(network);
                    LogBuffer.d("LifxService.requestWifi", "Connected to %s", network);
                    // The refresh runs on the handler's thread and only once a client exists. This
                    // callback can fire during onCreate, before client is assigned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (client != null)
                                refreshConnectivity();
                        }
                    });
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    // Unbinding the process lets sockets fall back to the system default network;
                    // onLost does the same.
                    ConnectivityManager.setProcessDefaultNetwork(null);
                    LogBuffer.d("LifxService.requestWifi", "Disconnecting from %s", network);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    ConnectivityManager.setProcessDefaultNetwork(null);
                    LogBuffer.d("LifxService.requestWifi", "Disconnected from %s", network);
                }
            };
            try {
                // Remove the old version of the network callback
                releaseNetwork();

                // Create a new version of the network callback
                ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback);
                networkCallback = callback;
            }
            catch(SecurityException ex) {
                // If the request fails, releaseNetwork has already cleared networkCallback, so
                // only the multicast lock is held.
                LogBuffer.d("LifxService.requestWifi", "Failed to access connectivity manager %s", ex);
            }
            catch(IllegalArgumentException ex) {
                LogBuffer.d("LifxService.requestWifi", "Failed to access connectivity manager %s", ex);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void releaseNetwork() {
        // Does nothing below Lollipop or when no callback is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && networkCallback != null && networkCallback instanceof ConnectivityManager.NetworkCallback) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback((ConnectivityManager.NetworkCallback)networkCallback);
            networkCallback = null;
        }
    }

    /**
     * Stops the last scan. The scanner object is kept until the next DirectOTAScanner.scan
     * replaces it.
     */
    private void stopDirectOtaScanner()  {
        if (directOtaScanner != null) {
            directOtaScanner.stopScanning();
        }
    }

    /**
     * Reads the active network and sets the client to match it. On a device's own Wi-Fi, cloud and
     * LAN are turned off and a scan starts. On other Wi-Fi, cloud and LAN are enabled. On any
     * other connected type, cloud is enabled and LAN is on only if NetworkEnforcer binds a Wi-Fi
     * network. With no network, both are turned off.
     */
    private void refreshConnectivity() {
        LogBuffer.d("LifxService", "Refreshing connectivity");

        // Any running scan stops on every refresh and starts again only while the device is still
        // on a device network.
        stopDirectOtaScanner();

        boolean justConnectedToLifxDevice = false;

        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnectedOrConnecting()) {
            // A network that is still connecting changes nothing here except ending direct OTA
            // mode at the end of the method.
            if (!networkinfo.isConnected()) {
                // Do nothing, wait for a valid state
            }
            else {
                switch (networkinfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);

                        if (FreshDevice.isLifxNetwork(wifiManager.getConnectionInfo())) {

                            justConnectedToLifxDevice = true;
                            // Only this branch sets justConnectedToLifxDevice, and directOtaMode
                            // is set from it at the end of the method.
                            directOtaMode = true;

                            String extraInfo = networkinfo.getExtraInfo();
                            // The SSID is taken from NetworkInfo's extra info.
                            updateSsid(extraInfo);

                            // Connected directly to a device: drop cloud and LAN and scan for it
                            client.removeAllNonUserDevices();

                            client.setCloudEnabled(false);
                            client.setLANEnabled(false);

                            directOtaScanner = DirectOTAScanner.scan(this);

                            LogBuffer.d("LifxService", "Disconnected");
                        }
                        else {
                            String ssid = networkinfo.getExtraInfo();
                            // A new or null SSID turns cloud off and clears non-user devices
                            // before cloud is turned back on below; an unchanged SSID goes
                            // straight to enabling.
                            if (ssid == null || !ssid.equals(this.ssid)) {
                                client.setCloudEnabled(false);
                                client.removeAllNonUserDevices();

                                updateSsid(ssid);
                                LogBuffer.d("LifxService", "Connected to WIFI on %s", this.ssid);
                            }

                            // Attempt to connect to cloud and LAN
                            client.setCloudEnabled(true);

                            updateLanEnabled(connectivityManager, true);
                        }
                        break;

                    default:
                        // A known SSID means the device is leaving Wi-Fi, so cloud is turned off
                        // before it is turned on again below for the new network.
                        if (ssid != null)
                            client.setCloudEnabled(false);

                        // Clears any Wi-Fi binding made by the network callback, so traffic uses
                        // the active network.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            ConnectivityManager.setProcessDefaultNetwork(null);

                        updateSsid(null);
                        client.removeAllNonUserDevices();
                        LogBuffer.d("LifxService", "Connected to mobile data");

                        // Attempt to connect to cloud and LAN
                        client.setCloudEnabled(true);

                        // LAN stays off here unless NetworkEnforcer finds and binds a Wi-Fi
                        // network.
                        updateLanEnabled(connectivityManager, false);

                        break;
                }
            }
        }
        else {
            updateSsid(null);
            client.removeAllNonUserDevices();

            client.setCloudEnabled(false);
            client.setLANEnabled(false);
            LogBuffer.d("LifxService", "Disconnected");

            // No network: pause right away if nothing is bound
            if (!bound)
                handler.sendEmptyMessage(3);
        }



        // directOtaMode ends equal to whether this refresh found a device network, so it is false
        // on every other path.
        directOtaMode = justConnectedToLifxDevice;
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast restarts a 1000 ms timer. A burst of broadcasts 300 ms apart gives
            // one refresh, 1 s after the last one.
            handler.removeMessages(4);
            handler.sendEmptyMessageDelayed(4, 1000);
        }
    };

    /**
     * When NetworkEnforcer finds a Wi-Fi network (and binds the client to it), LAN is enabled regardless of the argument.
     */
    private void updateLanEnabled(ConnectivityManager connectivityManager, Boolean lanEnabled) {
        if (NetworkEnforcer.Companion.getWifiNetworkAndBind(connectivityManager, this.client) != null) {
            this.client.setLANEnabled(true);
        } else {
            this.client.setLANEnabled(lanEnabled);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch(message.what) {
            case 1:
            case 2:
                // Codes 1 and 2 both flush, and a flush cancels both so the same ids are not sent
                // twice. With an empty set nothing is sent and pending messages stay.
                synchronized (pendingEntityIds) {
                    if (pendingEntityIds.size() > 0) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_ENTITIES_UPDATED)
                                .putStringArrayListExtra(EXTRA_IDS, LUID.toStrings(pendingEntityIds)));

                        pendingEntityIds.clear();
                        handler.removeMessages(1);
                        handler.removeMessages(2);
                    }
                }
                return true;
            case 3:
                // Drops duplicate pause requests, such as one from onUnbind and one from
                // refreshConnectivity.
                handler.removeMessages(3);
                pauseIfUnbound();
                return true;
            case 4:
                refreshConnectivity();
                return true;
            case 5:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCHEDULES_UPDATED));
                return true;
            case 6:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCHEDULES_CREATE_FAILED));
                return true;
            case 7:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCHEDULE_DELETE_FAILED));
                return true;
            case 8:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCHEDULE_EDIT_FAILED));
                return true;
            case 9:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCHEDULES_CREATE_SUCCESS));
                return true;
            case 10:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCHEDULE_DELETE_SUCCESS));
                return true;
            case 11:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCHEDULE_EDIT_SUCCESS));
                return true;
            case 12:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_FORCE_LOG_OUT));
                return true;
            case 13:
                // obj is the LUID passed by onDeviceRequiresOTA or onOtaExclusiveDevice; its
                // string form goes in EXTRA_DEVICE_ID.
                LUID deviceId = (LUID)message.obj;
                Intent intent = new Intent(ACTION_OTA_REQUIRED)
                .putExtra(EXTRA_DEVICE_ID, deviceId.toString());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return true;
            case 14:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCENES_UPDATED));
                return true;
            case 15:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCENE_CREATE_FAILED));
                return true;
            case 16:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCENE_DELETE_FAILED));
                return true;
            case 17:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCENE_EDIT_FAILED));
                return true;
            case 18:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCENE_CREATE_SUCCESS));
                return true;
            case 19:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCENE_DELETE_SUCCESS));
                return true;
            case 20:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SCENE_EDIT_SUCCESS));
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onScheduleCreateResponse(boolean success) {
        if (success)
            handler.sendEmptyMessage(9);
        else
            handler.sendEmptyMessage(6);
    }

    @Override
    public void onScheduleDeleteResponse(boolean success) {
        if (success)
            handler.sendEmptyMessage(10);
        else
            handler.sendEmptyMessage(7);
    }

    @Override
    public void onScheduleEditResponse(boolean success) {
        if (success)
            handler.sendEmptyMessage(11);
        else
            handler.sendEmptyMessage(8);
    }

    @Override
    public void onSchedulesUpdated() {
        handler.sendEmptyMessage(5);
    }

    @Override
    public void onSceneCreateResponse(boolean success) {
        if (success)
            handler.sendEmptyMessage(18);
        else
            handler.sendEmptyMessage(15);
    }

    @Override
    public void onSceneDeleteResponse(boolean success) {
        if (success)
            handler.sendEmptyMessage(19);
        else
            handler.sendEmptyMessage(16);
    }

    @Override
    public void onSceneEditResponse(boolean success) {
        if (success)
            handler.sendEmptyMessage(20);
        else
            handler.sendEmptyMessage(17);
    }

    @Override
    public void onScenesUpdated() {
        handler.sendEmptyMessage(14);
    }

    @Override
    public void onEntityUpdated(Entity entity) {
        synchronized(pendingEntityIds) {
            pendingEntityIds.add(entity.getId());

            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 200);

            if (!handler.hasMessages(2))
                handler.sendEmptyMessageDelayed(2, 5000);
        }
    }

    @Override
    public void onDeviceRequiresOTA(LUID deviceId) {
        if (!client.getOtaRunning())  {
            Message msg = handler.obtainMessage(13, deviceId);
            handler.sendMessage(msg);

        }
        else Log.d("onDeviceRequiresOTA fired but OTA is currently running so ignore");
    }

    @Override
    public void onOtaExclusiveDevice(LUID deviceId) {
        if (!client.getOtaRunning())  {
            Message msg = handler.obtainMessage(13, deviceId);
            handler.sendMessage(msg);

        }
        else Log.d("onOtaExclusiveDevice fired but OTA is currently running so ignore");
    }
}
