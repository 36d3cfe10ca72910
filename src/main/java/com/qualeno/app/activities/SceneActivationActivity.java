/*
 * Runs the watch screen that shows one page of light commands per location and sends the chosen
 * command to the connected phone. When the play-services client connects, it asks the phone to
 * sync and starts a keep-alive that repeats every 45 seconds. It then reads the stored scenes data
 * item and listens for changes to it; each one goes to loadLocations, which rebuilds the location
 * map and refreshes the pager adapter. A tap on a command sends an open or activate message to
 * every connected node. The client connects in onResume and disconnects in onPause, and onPause
 * also stops the keep-alive and removes the data listener.
 */
package com.qualeno.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.res.ResourcesCompat;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WearableListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.qualeno.app.adapters.CommandListAdapter;
import com.qualeno.app.adapters.LocationPagerAdapter;
import com.qualeno.app.interfaces.LocationProvider;
import com.qualeno.app.util.Location;
import com.qualeno.lifx.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SceneActivationActivity extends Activity implements Handler.Callback, WearableListView.ClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener,
        LocationProvider {
    /**
     * Handler runs handleMessage on the main thread; message 1 is the keep-alive tick, and each
     * tick schedules the next one.
     */
    private final Handler handler = new Handler(this);
    GoogleApiClient apiClient;
    private GridViewPager pager;
    /**
     * TreeMap keeps the keys sorted, so the page order follows the key order; loadLocations
     * replaces the whole map instead of changing it.
     */
    Map<String, Location> locations = new TreeMap<>();
    LocationPagerAdapter adapter;

    /**
     * Works asynchronously: it looks up the connected nodes, then sends the same path and payload
     * to each one; with no node connected, nothing is sent and nothing is reported.
     */
    private void sendToNodes(final String path, final byte[] data) {
        NodeApi nodes = Wearable.NodeApi;
        nodes.getConnectedNodes(apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult nodeResult) {
                for (Node node : nodeResult.getNodes()) {
                    Wearable.MessageApi.sendMessage(apiClient, node.getId(), path, data);
                }
            }
        });
    }

    @Override
    public Location getLocation(String id) {
        // Returns null for an unknown id and reads whatever map loadLocations installed last.
        return locations.get(id);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Stops the keep-alive loop while there is no connection; onConnected starts it again.
        handler.removeMessages(1);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Sync and keep-alive go out at once, and the next tick is queued for 45000 ms later,
        // after which handleMessage keeps the cycle going.
        sendToNodes("/com.qualeno.lifx/sync", new byte[0]);
        sendToNodes("/com.qualeno.lifx/keep_alive", new byte[0]);
        handler.sendEmptyMessageDelayed(1, 45000);
        DataApi api = Wearable.DataApi;
        // The listener is registered and then the current items are read, so both the stored state
        // and later changes reach loadLocations.
        api.addListener(apiClient, this);
        // A wear URI with only a path, and no host, matches items at that path from any node; each
        // item rebuilds the whole map, so when there are several items the last one processed
        // decides the pages.
        api.getDataItems(apiClient, new Uri.Builder().scheme("wear").path("/com.qualeno.lifx/scenes").build())
                .setResultCallback(new ResultCallback<DataItemBuffer>() {
            @Override
            public void onResult(DataItemBuffer dataItems) {
                for (DataItem item : dataItems) {
                    loadLocations(item);
                }
                // The buffer has to be released once it has been iterated.
                dataItems.release();
            }
        });
    }

    @Override
    public void onClick(WearableListView.ViewHolder holder) {
        Object tag = holder.itemView.getTag();
        if (tag instanceof CommandListAdapter.Command) {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // The vibration fires even without a connection, but in that case no message is sent.
            v.vibrate(100);
            if (apiClient.isConnected()) {
                CommandListAdapter.Command command = (CommandListAdapter.Command) tag;
                // The open-app id is used only by the app page and the emulator samples; every
                // other command id is a location id.
                if ("com.qualeno.lifx.OPEN_APP".equals(command.id)) {
                    sendToNodes("/com.qualeno.lifx/open", new byte[0]);
                    Intent intent = new Intent(this, ConfirmationActivity.class);
                    intent = intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 2);
                    startActivity(intent);
                } else {
                    // The payload holds the location id plus either set_all or scene_id, never
                    // both.
                    DataMap sceneMap = new DataMap();
                    sceneMap.putString("com.qualeno.lifx.id", command.id);
                    // -16657 and -16656 mark the "turn all on" and "turn all off" entries instead of a scene
                    if (command.sceneId == -16657) {
                        sceneMap.putBoolean("com.qualeno.lifx.set_all", true);
                    } else if (command.sceneId == -16656) {
                        sceneMap.putBoolean("com.qualeno.lifx.set_all", false);
                    } else {
                        sceneMap.putLong("com.qualeno.lifx.scene_id", command.sceneId);
                    }
                    sendToNodes("/com.qualeno.lifx/activate", sceneMap.toByteArray());
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Same as a suspension: no keep-alive ticks run without a connection.
        handler.removeMessages(1);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (DataEvent event : dataEventBuffer) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                if ("/com.qualeno.lifx/scenes".equals(item.getUri().getPath())) {
                    loadLocations(item);
                }
            }
        }
        dataEventBuffer.release();
    }

    /**
     * Builds a new map off to the side and then swaps it in, so readers never see it half built.
     * Each location page gets two fixed on/off commands, then one command per scene, pairing the
     * ids and labels arrays by index. For example, a location with ids [7, 9] gets four commands:
     * on, off, scene 7 and scene 9.
     */
    final void loadLocations(final DataItem dataItem) {
        final Map<String, Location> fLocations = new TreeMap<>();
        Drawable lightsIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_all_lights_activated, null);
        Drawable appIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_app, null);
        // A null item, passed from onCreate on emulator builds, skips parsing, so only the sample
        // and app pages appear.
        if (dataItem != null) {
            DataMap dataMap = DataMap.fromByteArray(dataItem.getData());
            ArrayList<DataMap> maps = dataMap.getDataMapArrayList("com.qualeno.lifx.locations");
            for (DataMap map : maps) {
                List<CommandListAdapter.Command> scenes = new ArrayList<>();
                String id = map.getString("com.qualeno.lifx.id");
                String label = map.getString("com.qualeno.lifx.label");
                scenes.add(new CommandListAdapter.Command(id, -16657, R.drawable.ic_power_white, getString(R.string.turn_on), label));
                scenes.add(new CommandListAdapter.Command(id, -16656, R.drawable.ic_power_translucent, getString(R.string.turn_off), label));

                long[] sceneIds = map.getLongArray("com.qualeno.lifx.ids");
                List<String> sceneLabels = map.getStringArrayList("com.qualeno.lifx.labels");
                for (int i = 0; i < sceneIds.length; i++) {
                    scenes.add(new CommandListAdapter.Command(id, sceneIds[i], R.drawable.ic_scene, sceneLabels.get(i), getString(R.string.activate_scene)));
                }
                fLocations.put(id, new Location(id, label, scenes, lightsIcon));
            }
        }
        // Emulator builds get sample entries
        if (Build.FINGERPRINT.startsWith("generic")) {
            List<CommandListAdapter.Command> scenes = new ArrayList<>();
            scenes.add(new CommandListAdapter.Command("com.qualeno.lifx.OPEN_APP", 0, R.drawable.ic_app, "Test Command 1", "Test Description 1"));
            scenes.add(new CommandListAdapter.Command("com.qualeno.lifx.OPEN_APP", 0, R.drawable.ic_app, "Test Command 2", "Test Description 2"));
            scenes.add(new CommandListAdapter.Command("com.qualeno.lifx.OPEN_APP", 0, R.drawable.ic_app, "Test Command 3", "Test Description 3"));
            fLocations.put("Test Location", new Location("Test Location", "Test Location", scenes, lightsIcon));
        }
        List<CommandListAdapter.Command> scenes = new ArrayList<>();
        // The app page is always added, so the map is never empty.
        scenes.add(new CommandListAdapter.Command("com.qualeno.lifx.OPEN_APP", 0, R.drawable.ic_app, getString(R.string.open), getString(R.string.open_desc)));
        // The "~~" wrapping sorts the open-app page after the locations
        fLocations.put(String.format("~~%s~~", getString(R.string.app_name)), new Location("Lumio", "Lumio", scenes, appIcon));

        locations = fLocations;
        // Posting to the pager runs the adapter update on the UI thread, whichever thread called
        // this method.
        pager.post(new Runnable() {
            @Override
            public void run() {
                // The adapter gets a copy of the keys in sorted order, so page i shows the i-th
                // key.
                adapter.locationIds = new ArrayList<>(locations.keySet());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for any other what leaves that message to the Handler's default
        // handling.
        switch (msg.what) {
            case 1:
                sendToNodes("/com.qualeno.lifx/keep_alive", new byte[0]);
                handler.sendEmptyMessageDelayed(1, 45000);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scenes);

        pager = (GridViewPager) findViewById(R.id.pager);
        // The pager and adapter must exist before loadLocations runs, because it posts to the
        // pager and writes to the adapter.
        adapter = new LocationPagerAdapter(getFragmentManager());
        pager.setAdapter(adapter);

        DotsPageIndicator indicator = (DotsPageIndicator) findViewById(R.id.indicator);
        indicator.setPager(pager);
        // On this one device model, the indicator gets 45dp of bottom padding, converted to pixels
        // and rounded: at density 2.0 that is 90.5, which becomes 90 px.
        if (android.os.Build.MODEL.equals("Moto 360")) {
            indicator.setPaddingRelative(0, 0, 0, (int) (getResources().getDisplayMetrics().density * 45 + 0.5f));
        }

        if (Build.FINGERPRINT.startsWith("generic")) {
            // On emulators, pages are filled right away without waiting for a phone.
            loadLocations(null);
        }

        // The client is only built here; onResume connects it, so the connection callbacks run
        // each time the screen comes to the front.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        apiClient = builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(Wearable.API).build();
    }

    @Override
    protected void onPause() {
        handler.removeMessages(1);
        DataApi api = Wearable.DataApi;
        // The listener is removed through the client, so this comes before disconnect.
        api.removeListener(apiClient, this);
        apiClient.disconnect();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        apiClient.connect();
    }
}
