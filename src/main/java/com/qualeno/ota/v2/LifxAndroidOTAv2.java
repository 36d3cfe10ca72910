/*
 * Drives a firmware update through a native library. It records the target lights and builds a
 * descriptor of their ids. It passes the descriptor to native start along with this object, so
 * native code can call back on state and progress changes, which are forwarded to listeners.
 * Starting and finalizing share one path that differs only by a flag. Stopping sets the abort
 * flag, clears the targets and calls native stop.
 */
package com.qualeno.ota.v2;

import android.content.res.AssetManager;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Light;
import com.qualeno.core.util.Log;
import com.qualeno.ota.LifxAndroidOTAUpdater;

import java.util.ArrayList;
import java.util.List;

public class LifxAndroidOTAv2 extends LifxAndroidOTAUpdater {
    private static final String TAG = LifxAndroidOTAv2.class.getName();

    static {
        // The static block runs when the class is initialized, so the library is loaded before any
        // native method here is called.
        System.loadLibrary("lifx-ota-v2");
    }

    // Called from native code
    private void notifyStateChanged() {
        notifyListenersStateChanged();
    }

    // Called from native code
    private void notifyProgressChanged() {
        notifyListenersProgressChanged();
    }

    private final String pathPrefix;
    private boolean _abort = false;
    /**
     * Holds the lights of the current run. It is returned directly as the targets and emptied on
     * stop or on a new start.
     */
    private List<Light> _updatingLights = new ArrayList<>();

    public LifxAndroidOTAv2(AssetManager assets, String pathPrefix, Client client) {
        super(assets, client);
        this.pathPrefix = pathPrefix;
    }

    @Override
    protected void doStartUpdate(List<Light> lights) {
        processUpdate(lights, false);
    }

    private void processUpdate(List<Light> lights, boolean isFinalizing) {
        try {
            _abort = false;
            // Cleared before refilling so a finalize call replaces the previous targets rather
            // than appending to them.
            _updatingLights.clear();
            _updatingLights.addAll(lights);
            start(this, pathPrefix, generateDescriptor(lights), isFinalizing);
            // The returned status is discarded. Any exception from start or status stops the
            // update, which also clears the target list.
            doGetStatus();
        } catch (Exception e) {
            Log.d(e.getMessage());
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
        _abort = true;
        _updatingLights.clear();
        stop();
    }

    @Override
    protected void doFinalizeUpdate(List<Light> lights) {
        processUpdate(lights, true);
    }

    private UpdateDescriptor generateDescriptor(List<Light> lights) {
        UpdateDescriptor descriptor = new UpdateDescriptor();
        // Defaults to an empty array so native code gets a non-null array even when lights is
        // null.
        descriptor.devices = new UpdateDevice[0];

        if (lights != null) {
            List<UpdateDevice> devices = new ArrayList<>();

            for (Light l : lights) {
                UpdateDevice d = new UpdateDevice();
                // Each device is identified by the byte target taken from the light's id.
                d.id = l.getId().getTarget();
                devices.add(d);
            }

            descriptor.devices = devices.toArray(new UpdateDevice[devices.size()]);
        }

        return descriptor;
    }

    // JNI methods
    private native void start(LifxAndroidOTAv2 obj, String pathPrefix, UpdateDescriptor update, boolean isFinalizing);

    private native Status status();

    private native void stop();

    // Static member classes
    private static class UpdateDescriptor {
        public UpdateDevice[] devices;
    }

    private static class UpdateDevice {
        public byte[] id;
    }
}
