/*
 * onBound holds the shared lock while it looks up each id of the device id list in args through
 * the client, skipping ids for which the client returns null. It then sets task.client and
 * task.lights and wakes one waiting thread with notify. args must hold that list under
 * RegisterTask.deviceIdsKey, because it is iterated directly. onUnbound does nothing.
 */
package com.qualeno.app.onboarding.tasks;

import android.os.Bundle;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;

/**
 * Gives a RegisterTask the client and the lights of its arguments once LifxService is bound, and
 * wakes the task. Written from its caller.
 */
final class RegisterServiceConnection implements LifxService.OnBindListener {
    private final RegisterTask task;
    private final Object lock;
    private final Bundle args;

    RegisterServiceConnection(RegisterTask task, Object lock, Bundle args) {
        this.task = task;
        this.lock = lock;
        this.args = args;
    }

    @Override
    public void onBound(LifxService service) {
        synchronized (lock) {
            ArrayList<Light> lights = new ArrayList<>();
            for (String id : args.getStringArrayList(RegisterTask.deviceIdsKey)) {
                Light light = service.getClient().getLight(new LUID(id));
                if (light != null) lights.add(light);
            }
            task.client = service.getClient();
            task.lights = lights;
            lock.notify();
        }
    }

    @Override
    public void onUnbound() {
    }
}
