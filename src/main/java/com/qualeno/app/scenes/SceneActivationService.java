/*
 * onStartCommand queues the scene id of each activate intent and connects to LifxService only
 * while no connection is open. onBound applies each queued scene the client knows, with 0 as the
 * second argument, and skips unknown ids. It then clears the queue, unbinds and stops the service.
 */
package com.qualeno.app.scenes;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the scene named in an "activate" intent (GeofenceReceiver starts it when the user enters
 * a scene's geofence): binds LifxService, applies each requested scene through the client, then
 * unbinds and stops.
 */
public class SceneActivationService extends Service implements LifxService.OnBindListener {
    private static final String ACTION_ACTIVATE = "com.qualeno.app.scenes.SceneActivationService.activate";
    private static final String EXTRA_SCENE = "com.qualeno.app.scenes.SceneActivationService.scene";

    private final List<LUID> pendingScenes = new ArrayList<>();
    private ServiceConnection serviceConnection;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_ACTIVATE.equals(intent.getAction())) {
            pendingScenes.add(new LUID(intent.getStringExtra(EXTRA_SCENE)));
            // An intent that arrives before onBound only queues its id, since the one pending
            // connection applies the whole list.
            if (serviceConnection == null) {
                serviceConnection = LifxService.connect(this, this);
            }
        }
        // The service is not restarted after its process is killed, so ids queued but not yet
        // applied are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onBound(LifxService service) {
        Client client = service.getClient();
        for (LUID sceneId : pendingScenes) {
            Scene scene = client.getScene(sceneId);
            if (scene != null) {
                client.applyScene(scene, 0);
            }
        }
        pendingScenes.clear();
        unbindService(serviceConnection);
        // Clearing the field lets a later intent open a fresh connection.
        serviceConnection = null;
        stopSelf();
    }

    @Override
    public void onUnbound() {
    }
}
