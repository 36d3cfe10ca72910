/*
 * Bridges two asynchronous connections, the Wearable GoogleApiClient and the bound LifxService,
 * and publishes scenes only when both are up. onConnected and onBound each call publishScenes, so
 * whichever finishes last does the publishing. Incoming watch messages are dispatched by path.
 * Activation commands come as a DataMap payload and act on the Client from LifxService.
 */
package com.qualeno.app.wear;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.qualeno.app.MainActivity;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Location;
import com.qualeno.core.entity.command.UpdatePowerStateCommand;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.core.model.PowerState;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;

/**
 * The phone's side of the watch screens (services.ListenerService and
 * activities.SceneActivationActivity on the watch): offers the scenes to the watch, publishes each
 * location with the scenes as the data item /com.qualeno.lifx/scenes, and carries out the watch's
 * messages (sync, open, activate a scene or turn a location on or off).
 */
public class SceneSyncService extends Service implements LifxService.OnBindListener, MessageApi.MessageListener,
        GoogleApiClient.ConnectionCallbacks {
    /**
     * Shared path prefix for the data item and for every message, sent and received.
     */
    private static final String PREFIX = "/com.qualeno.lifx/";

    private ServiceConnection serviceConnection;
    private GoogleApiClient apiClient;
    private Client client;

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).build();
        apiClient.connect();
        serviceConnection = LifxService.connect(this, this);
    }

    @Override
    public void onDestroy() {
        // The listener was added in onConnected, so it is removed only when connected.
        if (apiClient.isConnected()) {
            Wearable.MessageApi.removeListener(apiClient, this);
        }
        apiClient.disconnect();
        // Undoes LifxService.connect from onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle hint) {
        Wearable.MessageApi.addListener(apiClient, this);
        publishScenes();
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(result -> {
            for (Node node : result.getNodes()) {
                // Each connected node gets an empty offer message, after the scenes have been
                // published.
                Wearable.MessageApi.sendMessage(apiClient, node.getId(), PREFIX + "offer", new byte[0]);
            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service only runs when started.
        return null;
    }

    @Override
    public void onBound(LifxService service) {
        client = service.getClient();
        publishScenes();
    }

    @Override
    public void onUnbound() {
        // Clearing the client makes publishScenes and activate do nothing until the next onBound.
        client = null;
    }

    private void publishScenes() {
        if (client == null || !apiClient.isConnected()) {
            return;
        }
        // ids and labels are parallel: the label count so far is the index into ids, so ids[i]
        // belongs to labels[i].
        long[] ids = new long[client.getScenes().size()];
        ArrayList<String> labels = new ArrayList<>();
        for (Scene scene : client.getScenes()) {
            ids[labels.size()] = scene.getId().toLong();
            labels.add(scene.getName());
        }
        ArrayList<DataMap> locations = new ArrayList<>();
        for (Location location : client.getLocations()) {
            DataMap map = new DataMap();
            map.putString("com.qualeno.lifx.id", location.getId().toString());
            map.putString("com.qualeno.lifx.label", location.getName());
            // Every location carries the same full scene list; scenes are not split by location.
            map.putLongArray("com.qualeno.lifx.ids", ids);
            map.putStringArrayList("com.qualeno.lifx.labels", labels);
            locations.add(map);
        }
        PutDataMapRequest request = PutDataMapRequest.create(PREFIX + "scenes");
        request.getDataMap().putDataMapArrayList("com.qualeno.lifx.locations", locations);
        // The item lives under one fixed path, so each publish replaces the previous one.
        Wearable.DataApi.putDataItem(apiClient, request.asPutDataRequest());
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
        // Paths other than sync, open and activate are ignored.
        switch (event.getPath()) {
            case PREFIX + "sync":
                publishScenes();
                break;
            case PREFIX + "open":
                // A new-task flag is needed to start an activity from a Service context.
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case PREFIX + "activate":
                activate(DataMap.fromByteArray(event.getData()));
                break;
        }
    }

    private void activate(DataMap command) {
        if (client == null) {
            return;
        }
        // The presence of set_all, not its value, picks the power branch; its boolean then chooses
        // on or off for the location named by id.
        if (command.containsKey("com.qualeno.lifx.set_all")) {
            Location location = client.getLocation(new LUID(command.getString("com.qualeno.lifx.id")));
            // An unknown location id does nothing.
            if (location != null) {
                PowerState power = command.getBoolean("com.qualeno.lifx.set_all") ? PowerState.ON : PowerState.OFF;
                new UpdatePowerStateCommand(location.getLightTarget(), power).execute();
            }
            return;
        }
        long sceneId = command.getLong("com.qualeno.lifx.scene_id");
        // Scenes are matched by their long id with a linear scan, and no match does nothing.
        for (Scene scene : client.getScenes()) {
            if (scene.getId().toLong() == sceneId) {
                client.applyScene(scene, 0);
                return;
            }
        }
    }
}
