/*
 * Counts bindings and stops the service once the count falls back to zero; subclasses supply the
 * binder through createBinder.
 */
package com.qualeno.lifx.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class RefCountingBoundService extends Service {
    private int refCount;

    @Override
    public IBinder onBind(Intent intent) {
        acquire();
        return createBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        acquire();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        release();
        return true;
    }

    public abstract IBinder createBinder();

    public final int acquire() {
        // Returns the count from before the increment.
        return refCount++;
    }

    public final void release() {
        // stopSelf runs only when the count reaches exactly zero.
        refCount--;
        if (refCount == 0)
            stopSelf();
    }
}
