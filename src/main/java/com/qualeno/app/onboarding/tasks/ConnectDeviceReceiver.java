/*
 * onReceive holds the lock that the task waits on. The error action sets task.error from its
 * serializable extra, and any other action sets task.accessPoints from the list extra. notify then
 * wakes one thread waiting on that lock. The field is written inside the lock before notify, so
 * the woken task sees it.
 */
package com.qualeno.app.onboarding.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualeno.lifx.onboarding.OnboardingException;

/**
 * Hands OnboardingService's answer to a ConnectDeviceTask (the device's networks, or the error)
 * and wakes the task. Written from its caller.
 */
final class ConnectDeviceReceiver extends BroadcastReceiver {
    private final ConnectDeviceTask task;
    private final Object lock;

    ConnectDeviceReceiver(ConnectDeviceTask task, Object lock) {
        this.task = task;
        this.lock = lock;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized (lock) {
            if ("com.qualeno.lifx.onboarding.OnboardingService.error".equals(intent.getAction())) {
                task.error = (OnboardingException) intent.getSerializableExtra("com.qualeno.lifx.onboarding.OnboardingService.error");
            } else {
                task.accessPoints = intent.getParcelableArrayListExtra("com.qualeno.lifx.onboarding.OnboardingService.access_points");
            }
            lock.notify();
        }
    }
}
