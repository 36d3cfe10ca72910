/*
 * Runs first-generation over-the-air updates by passing a descriptor of target lights to a native
 * library and reading its status back. Starting and finalizing both build that descriptor from the
 * given lights, then call native start with a finalize flag. A light is kept only if it is
 * LAN-reachable, supports the update protocol, and is a gateway or can be made one. Stopping sets
 * _abort, which ends the gateway retry loop, clears the collected targets and calls native stop.
 * An exception while starting is logged and leads to a stop.
 */
package com.qualeno.ota.v1;

import android.content.res.AssetManager;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.qualeno.core.Client;
import com.qualeno.core.entity.DeviceCapabilities;
import com.qualeno.core.entity.FirmwareVersion;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.Protocol;
import com.qualeno.ota.LifxAndroidOTAUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LifxAndroidOTAv1 extends LifxAndroidOTAUpdater {

    private static final String TAG = LifxAndroidOTAv1.class.getName();
    private static final int SET_PAN_GATEWAY_TIMER = 1000;
    private static final FirmwareVersion FIRMWARE_1_1 = new FirmwareVersion(1, 1);

    static {
        // Loaded in the static initializer so the native methods can be bound before any instance
        // calls them.
        System.loadLibrary("lifx-ota-v1");
    }

    private boolean _abort = false;
    /**
     * Filled while descriptors are built and emptied by doStopUpdate; it is the list that
     * doGetTargets returns.
     */
    private List<Light> _updatingLights = new ArrayList<>();


    public LifxAndroidOTAv1(AssetManager assetManager, Client client) {
        super(assetManager, client);
    }

    @Override
    protected void doStartUpdate(List<Light> lights) {
        try {
            _abort = false;
            // generateDescriptor runs before the native start and can block in isGateway's retry
            // loop.
            start(LifxAndroidOTAv1.this, _assetManager, generateDescriptor(lights), false);
            doGetStatus();
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
            // Any exception, including one thrown while building the descriptor, stops the update
            // and clears the targets.
            doStopUpdate();
        }
    }

    @Override
    protected List<Light> doGetTargets() {
        return _updatingLights;
    }

    @Override
    protected Status doGetStatus() {
        return status();
    }

    @Override
    protected void doStopUpdate() {
        // _abort is set before the native stop so that a running isGateway loop exits on its next
        // check.
        _abort = true;
        _updatingLights.clear();
        stop();
    }

    @Override
    protected void doFinalizeUpdate(List<Light> lights) {
        try {
            start(LifxAndroidOTAv1.this, _assetManager, generateDescriptor(lights), true);
            doGetStatus();
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
            doStopUpdate();
        }
    }

    /**
     * Returns true at once for a light that is already a gateway, and false for a light whose host
     * version equals 1.1. Otherwise it sends SetPanGateway every SET_PAN_GATEWAY_TIMER
     * milliseconds and re-reads light.isGateway, until the light becomes a gateway or an abort is
     * requested.
     */
    private boolean isGateway(Light light) {
        boolean isGateway = light.isGateway();
        if (!isGateway) {
            // lights on 1.1 firmware are not made gateways
            FirmwareVersion hostFirmwareVersion = light.getHostFirmwareVersion();
            if (!FIRMWARE_1_1.equals(hostFirmwareVersion)) {
                // set light as gateway
                Device.SetPanGatewayMessage setPanGatewayMessage =
                        new Device.SetPanGatewayMessage(new Device.SetPanGateway(true));
                while (!_abort && !isGateway) {
                    light.send(setPanGatewayMessage, Protocol.MessageType.DEVICE_STATE_SERVICE,
                            Device.StateService.class, false, false, false).subscribe();
                    try {
                        Thread.sleep(SET_PAN_GATEWAY_TIMER);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isGateway = light.isGateway();
                }
            }
        }
        return isGateway;
    }

    private long get32bitIpAddressFromInetv4String(String ipAddress) {
        long ip = 0;
        String[] addrArr = ipAddress.split("\\.");
        for (String addr : addrArr) {
            ip = ( ip << 8 ) | Long.parseLong(addr) & 0xFF;
        }
        return ip;
    }

    private UpdateDescriptor generateDescriptor(List<Light> lights) {
        Map<byte[], List<UpdateDevice>> siteMap = new ArrayMap<>();
        if (lights == null) lights = new ArrayList<>();
        for (Light light : lights) {
            if (!light.getReachability().isReachableViaLAN()) continue;
            if (!light.hasSupport(DeviceCapabilities.PROTOCOL_OTAv1)) continue;
            if (!isGateway(light)) {
                continue;
            }
            _updatingLights.add(light);
            // site
            LUID luid = light.getId();
            byte[] site = luid.getSite();
            // byte[] keys compare by identity in a map, so an existing key with equal contents is
            // found with Arrays.equals and reused. This groups lights whose site arrays are equal
            // but separate objects under one UpdateSite.
            for (byte[] key : siteMap.keySet()) {
                if (Arrays.equals(key, site)) {
                    site = key;
                    break;
                }
            }
            if (!siteMap.containsKey(site)) {
                siteMap.put(site, new ArrayList<UpdateDevice>());
            }
            List<UpdateDevice> devices = siteMap.get(site);

            UpdateDevice device = new UpdateDevice();
            device.id = luid.getTarget();
            device.ip = get32bitIpAddressFromInetv4String(light.getIpAddress());
            devices.add(device);
        }

        // The iteration order of the map's keys sets the order of the sites in the descriptor.
        Set<byte[]> sites = siteMap.keySet();
        UpdateDescriptor descriptor = new UpdateDescriptor();
        descriptor.sites = new UpdateSite[sites.size()];
        int i = 0;
        for (byte[] s : sites) {
            UpdateSite site = new UpdateSite();
            site.id = s;
            List<UpdateDevice> devices = siteMap.get(site.id);
            site.devices = devices.toArray(new UpdateDevice[devices.size()]);
            descriptor.sites[i++] = site;
        }
        return descriptor;
    }

    private void notifyStateChanged() {
        notifyListenersStateChanged();
    }

    private void notifyProgressChanged() {
        notifyListenersProgressChanged();
    }

    private static class UpdateSite {
        public byte[] id;
        public UpdateDevice[] devices;
    }

    private static class UpdateDevice {
        public byte[] id;
        public long ip;
    }

    private static class UpdateDescriptor {
        public UpdateSite[] sites;
    }

    /**
     * The same native start serves both the update and its finalization, told apart only by the
     * finalize flag.
     */
    private native void start(LifxAndroidOTAv1 updater, AssetManager assetManager, UpdateDescriptor descriptor, boolean finalize);
    private native Status status();
    private native void stop();
}
