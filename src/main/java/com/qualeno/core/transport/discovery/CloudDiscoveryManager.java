/*
 * Turns lists of cloud device states into discovery events. Each registered device that has a
 * state is reported as a PendingLight. Connected devices are grouped into one CLOUD_TCP
 * TransportDescriptor at the first shard host seen. States come from the service cache through
 * loadCachedLights or from the CloudDeviceService callback, and both paths go through
 * handleCloudDeviceStates. A Timer runs a DiscoveryTask fast at first, then slow once a transport
 * is reported or more than six attempts are counted. restart re-reads the token and rebuilds the
 * timer; disable stops it.
 */
package com.qualeno.core.transport.discovery;

import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.cloud.CloudDeviceService;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.PendingLight;
import com.qualeno.core.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class CloudDiscoveryManager implements CloudDeviceService.CloudDeviceStateCallback {

    /**
     * 10000 ms = 10 s between fast runs; the first fast run waits only 100 ms.
     */
    private static final int DISCOVERY_EVENT_FREQUENCY_FAST = 10000;
    /**
     * 60000 * 10 = 600000 ms, so the slow timer fires every 10 minutes and waits that long for its
     * first run too.
     */
    private static final int DISCOVERY_EVENT_FREQUENCY_SLOW = 60000 * 10;
    private static final int LOAD_CACHED_LIGHTS = 10;

    /**
     * Static lock shared by all instances; every create and cancel of mDiscoveryTask happens
     * inside it, so they never interleave on the field.
     */
    private static final Object DISCOVERY_TOKEN = new Object();

    private final CloudConfigurationStore mConfigurationStore;
    private final DiscoveryListener mDiscoveryListener;

    final CloudDeviceService mDeviceStateService;

    private Timer mDiscoveryTask;
    private boolean mEnabled = false;
    private boolean mFastDiscoveryEnabled = true;

    /** Counter for how many times we've attempted discovery. */
    int mDiscoveryAttempts = 0;

    /**
     * Null when no credentials are stored; it is re-read on each restart and copied into every
     * cloud TransportDescriptor.
     */
    String mAuthenticationKey;

    public CloudDiscoveryManager(DiscoveryListener discoveryListener, CloudConfigurationStore configurationStore, CloudDeviceService deviceStateService) {
        mDeviceStateService = deviceStateService;
        mDiscoveryListener = discoveryListener;
        mConfigurationStore = configurationStore;
        TokenCredentials credentials = configurationStore.retrieveCredentials();
        mAuthenticationKey = credentials == null ? null : credentials.getToken();
        loadCachedLights();
        restart(true);
    }

    public void restart(boolean forceEnable) {
        TokenCredentials credentials = mConfigurationStore.retrieveCredentials();
        mAuthenticationKey = credentials == null ? null : credentials.getToken();
        // The old timer must be cleared first, because both start methods only create a timer
        // while the field is null.
        destroyDiscoveryProcess();
        loadCachedLights();
        // Without forceEnable, only a manager that was already enabled starts again.
        if (forceEnable || mEnabled) {
            Log.d("Enabling Cloud Discovery.");
            enable();
        }
    }

    private void enable() {
        mEnabled = true;
        startDiscoveryProcessFast();
    }

    public void disable() {
        if (mEnabled) {
            mEnabled = false;
            destroyDiscoveryProcess();
        }
    }

    private void destroyDiscoveryProcess() {
        synchronized (DISCOVERY_TOKEN) {
            if (mDiscoveryTask != null) {
                Log.d("Cloud Discovery disabled.");
                mDiscoveryTask.cancel();
                mDiscoveryTask.purge();
                mDiscoveryTask = null;
            }
        }
    }

    private void slowDiscoveryRate() {
        // Acts only while fast, so later results do not rebuild the slow timer; only restart
        // brings back the fast rate.
        if (mFastDiscoveryEnabled) {
            Log.d("Slowing Cloud Discovery Rate");
            destroyDiscoveryProcess();
            startDiscoveryProcessSlow();
        }
    }

    private void startDiscoveryProcessSlow() {
        mFastDiscoveryEnabled = false;
        synchronized (DISCOVERY_TOKEN) {
            if (mDiscoveryTask == null) {
                mDiscoveryTask = new Timer();
                mDiscoveryTask.schedule(new DiscoveryTask(this), DISCOVERY_EVENT_FREQUENCY_SLOW, DISCOVERY_EVENT_FREQUENCY_SLOW);
            }
        }
    }

    private void startDiscoveryProcessFast() {
        mFastDiscoveryEnabled = true;
        // Resetting here makes the more-than-six check in handleCloudDeviceStates count from zero
        // after each restart.
        mDiscoveryAttempts = 0;
        synchronized (DISCOVERY_TOKEN) {
            if (mDiscoveryTask == null) {
                mDiscoveryTask = new Timer();
                mDiscoveryTask.schedule(new DiscoveryTask(this), 100, DISCOVERY_EVENT_FREQUENCY_FAST);
            }
        }
    }

    public void loadCachedLights() {
        handleCloudDeviceStates(mDeviceStateService.getCachedDeviceStates());
    }

    @Override
    public void onCloudDeviceStatesRequestCompleted(List<CloudDeviceService.CloudDeviceInfo> newDevices, CloudError error) {
        handleCloudDeviceStates(newDevices);
    }

    private void handleCloudDeviceStates(List<CloudDeviceService.CloudDeviceInfo> newDevices) {
        // Checked before the list is looked at, so even a null or empty result switches to the
        // slow rate once attempts exceed six.
        if (mDiscoveryAttempts > 6) {
            slowDiscoveryRate();
        }
        // Nothing is reported while mEnabled is false, including cached states loaded before
        // enable sets it.
        if (newDevices != null && !newDevices.isEmpty() && mEnabled) {
            Log.v("Saw Cloud Device States: %d devices available.", newDevices.size() );
            final List<LUID> connectedDevices = new ArrayList<>();
            String shardHost = null;
            for (CloudDeviceService.CloudDeviceInfo newDevice : newDevices) {
                if (newDevice.getRegisteredAt() != null) {
                    LUID deviceLuid = LUID.createDeviceLUIDWithDefaultSiteID(newDevice.getSerialNumber());
                    if (newDevice.getState() != null && newDevice.getState().isConnected()) {
                        connectedDevices.add(deviceLuid);
                    }
                    // We may see a device twice, so we will register it twice.
                    if (newDevice.getState() != null) {
                        final PendingLight pendingLight = new PendingLight(deviceLuid, newDevice);
                        mDiscoveryListener.onDiscovered(pendingLight);
                    }
                }
                // Taken from the first device that has a shard host, registered or not; all
                // connected devices share it.
                if (shardHost == null) {
                    shardHost = newDevice.getShardHost(); // Only the first shard host is used
                }
            }
            // Needs at least one connected registered device and a shard host; port 56700 is
            // fixed.
            if (connectedDevices.size() > 0 && mEnabled && shardHost != null) {
                TransportDescriptor descriptor = new TransportDescriptor(
                        TransportDescriptor.TransportType.CLOUD_TCP,
                        shardHost, 56700, connectedDevices,
                        mAuthenticationKey);
                Log.v("Cloud Discovery manager: %s didDiscoverTransportWithDescriptor: %s", this, descriptor);
                mDiscoveryListener.onDiscovered(descriptor);
                slowDiscoveryRate();
            }
        }
    }
}
