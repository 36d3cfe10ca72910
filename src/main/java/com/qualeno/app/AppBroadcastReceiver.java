/*
 * Relays the two app-wide LifxService local broadcasts to one listener. register subscribes this
 * receiver through LocalBroadcastManager for the forced log-out and OTA-required actions, and
 * onReceive sorts each intent into listener callbacks. Each register should be matched by an
 * unregister, since the manager holds this receiver, and through it the listener, until then.
 */
package com.qualeno.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.qualeno.lifx.service.LifxService;

/**
 * Passes LifxService's local broadcasts for the whole app (forced log-out, a light that needs a
 * firmware update) to a screen while it is registered.
 */
public class AppBroadcastReceiver extends BroadcastReceiver {

    /**
     * Every callback does nothing unless the screen overrides it.
     */
    public interface BroadcastEventListener {
        default void onBroadcastEvent(Intent intent) {}

        default void onForceLogOut() {}

        /** The intent carries the light's id in LifxService.EXTRA_DEVICE_ID. */
        default void onOtaRequired(Intent intent) {}

        default void onRecoverRescue(Intent intent) {}

        default void onIdle() {}

        default void onNoOp() {}
    }

    private final BroadcastEventListener listener;

    public AppBroadcastReceiver(BroadcastEventListener listener) {
        this.listener = listener;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(LifxService.ACTION_FORCE_LOG_OUT);
        filter.addAction(LifxService.ACTION_OTA_REQUIRED);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every intent first reaches onBroadcastEvent, then a specific callback. Only two actions
        // are registered, so any intent that is not the forced log-out is the OTA action, and both
        // onOtaRequired and onRecoverRescue hear it.
        listener.onBroadcastEvent(intent);
        if (LifxService.ACTION_FORCE_LOG_OUT.equals(intent.getAction())) {
            listener.onForceLogOut();
        } else {
            listener.onOtaRequired(intent);
            listener.onRecoverRescue(intent);
        }
    }
}
