/*
 * Turns ServiceConnection callbacks into OnBindListener calls for LifxService. onBound gets the
 * service taken from its binder, and onUnbound follows a lost connection.
 */
package com.qualeno.lifx.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

class ServiceBinding implements ServiceConnection {
    private final LifxService.OnBindListener listener;

    public ServiceBinding(LifxService.OnBindListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // With a null listener both callbacks do nothing, and the binder type check is skipped
        // too.
        if (listener != null) {
            if (!(service instanceof LifxServiceBinder))
                throw new IllegalArgumentException("Should only be used with LifxService");

            listener.onBound(((LifxServiceBinder)service).getLifxService());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (listener != null)
            listener.onUnbound();
    }

    /**
     * Returned by LifxService.onBind; getService and getLifxService return the same service
     * instance.
     */
    static class LifxServiceBinder extends Binder implements IServiceBinder {
        private final LifxService service;

        LifxServiceBinder(LifxService service) {
            this.service = service;
        }

        @Override
        public Object getService() {
            return getLifxService();
        }

        public LifxService getLifxService() {
            return service;
        }
    }
}
