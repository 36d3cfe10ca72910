/*
 * Exercises the Wear side. ListenerService turns data-layer messages into a notification whose
 * content intent opens a screen; SceneActivationActivity lists scenes read from a DataItem;
 * SceneSyncService applies a scene or a location's power change sent from the watch. Play services
 * is absent, so MessageEvent and DataItem are anonymous implementations handed straight to the
 * service or activity. The last test runs on a MainHost, so the scene is saved through the client
 * and its effect is read off the bulb.
 */
package com.qualeno.app.activities;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.qualeno.app.services.ListenerService;
import com.qualeno.lifx.R;

import com.qualeno.app.MainHost;
import com.qualeno.app.wear.SceneSyncService;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.lifx.service.AppHost;

import io.reactivex.android.schedulers.AndroidSchedulers;
import kotlin.Unit;
import stubs.bulb.StandInBulb;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch: the data layer's messages to ListenerService open its screens; the scene screen lists
 * the scenes that the phone put in the data layer, and takes the tap on one. Play services, the
 * host of the data layer, is played by the test: it delivers the message and the data item.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Builds a fresh ListenerService per message and returns the saved intent behind the first
     * posted notification's content intent, or null when none is posted. It reads only
     * notifications still posted, so the end message gives null only if it removed the start
     * notification.
     */
    private Intent receive(String path) {
        ListenerService service = Robolectric.buildService(ListenerService.class).create().get();
        service.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            // An empty payload, since only the path selects the action.
            public byte[] getData() { return new byte[0]; }
            public String getSourceNodeId() { return "phone"; }
        });
        Notification shown = shadowOf(notifications).getAllNotifications().isEmpty() ? null : shadowOf(notifications).getAllNotifications().get(0);
        return shown == null ? null : shadowOf(shown.contentIntent).getSavedIntent();
    }

    @Test
    public void virtualBulbMessagesOpenAndCloseTheVirtualBulbScreen() {
        Intent open = receive("/com.qualeno.lifx/start");
        assertEquals(WearVirtualBulbActivity.class.getName(), open.getComponent().getClassName());
        WearVirtualBulbActivity activity = Robolectric.buildActivity(WearVirtualBulbActivity.class, open).setup().get();
        // The colour indicator must keep the screen on while the virtual bulb shows.
        assertEquals(true, activity.findViewById(R.id.color_indicator).getKeepScreenOn());

        assertNull(receive("/com.qualeno.lifx/end"));
    }

    @Test
    public void sceneOfferOpensTheScenesOfThePhoneAndTakesTheTapOnOne() {
        Intent open = receive("/com.qualeno.lifx/offer");
        assertEquals(SceneActivationActivity.class.getName(), open.getComponent().getClassName());
        SceneActivationActivity activity = Robolectric.buildActivity(SceneActivationActivity.class, open).setup().get();

        // the phone's scenes item, as the data layer hands it over
        DataMap home = new DataMap();
        // One location entry: an id and a label, then parallel arrays of scene ids and scene
        // labels matched by index.
        home.putString("com.qualeno.lifx.id", "home-id");
        home.putString("com.qualeno.lifx.label", "Home");
        home.putLongArray("com.qualeno.lifx.ids", new long[] {42, 43});
        home.putStringArrayList("com.qualeno.lifx.labels", new ArrayList<>(Arrays.asList("Evening", "Movie")));
        DataMap scenes = new DataMap();
        scenes.putDataMapArrayList("com.qualeno.lifx.locations", new ArrayList<>(Arrays.asList(home)));
        // Serialised because a DataItem carries its content as bytes.
        byte[] data = scenes.toByteArray();
        activity.loadLocations(new DataItem() {
            public Uri getUri() { return Uri.parse("wear://phone/com.qualeno.lifx/scenes"); }
            public byte[] getData() { return data; }
            public DataItem setData(byte[] d) { return this; }
            public Map<String, DataItemAsset> getAssets() { return Map.of(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        });
        // Runs the work posted to the main looper, so the list is filled before it is read.
        shadowOf(getMainLooper()).idle();

        assertEquals("Home", ((TextView) activity.findViewById(R.id.location_name)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.scene_list);
        // Two scenes give four adapter items, with Evening at position 2.
        assertEquals(4, list.getAdapter().getItemCount());
        TextView evening = list.findViewHolderForAdapterPosition(2).itemView.findViewById(android.R.id.text1);
        assertEquals("Evening", evening.getText().toString());

        // The tap reaches the activity with the scene's command; sending it to the phone needs the data
        // layer of Play services connected, which only a device has.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // A 100 ms vibration is the effect of the tap that can be observed here.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void thePhoneActivatesTheWatchsSceneAndTurnsItsLocationOff() throws Exception {
        try (MainHost host = new MainHost(1)) {
            Scene.SceneEntity evening = new Scene.SceneEntity();
            evening.setTarget(LUID.createDeviceLUIDWithDefaultSiteID("d073d5000001"));
            evening.setPowerState(PowerState.ON);
            evening.setColor(new HSBKColor(240f, 1f, 0.5f, 3500));
            // Saved with LUID.NULL as its id, and the client's scene id is read back once it
            // appears.
            Scene saved = new Scene(LUID.NULL, host.client().getAccountID());
            saved.setSceneValues("Evening", new ArrayList<>(Arrays.asList(evening)));
            // Both callbacks ignore their argument; success is judged by the wait on getScenes.
            host.client().saveScene(AndroidSchedulers.mainThread(), saved, item -> Unit.INSTANCE, error -> Unit.INSTANCE);
            AppHost.waitFor(() -> host.client().getScenes().size() == 1);
            SceneSyncService sync = Robolectric.buildService(SceneSyncService.class).create().get();
            StandInBulb lamp = host.bulbs.bulbs().get(0);

            DataMap scene = new DataMap();
            scene.putString("com.qualeno.lifx.id", host.client().getLocations().get(0).getId().toString());
            // The scene is named by its LUID as a long, beside the id of the location.
            scene.putLong("com.qualeno.lifx.scene_id", host.client().getScenes().iterator().next().getId().toLong());
            // Resends the activate message on every wait pass until the lamp's hue is within 0x100
            // of 0xAAAA; masking to the low 16 bits keeps a negative stored hue from failing the
            // comparison.
            AppHost.waitFor(() -> {
                sync.onMessageReceived(message("/com.qualeno.lifx/activate", scene.toByteArray()));
                return Math.abs((lamp.color.getHue() & 0xffff) - 0xAAAA) < 0x100;
            });

            DataMap off = new DataMap();
            off.putString("com.qualeno.lifx.id", host.client().getLocations().get(0).getId().toString());
            // A message with the location id and set_all false must turn that location's lamp off.
            off.putBoolean("com.qualeno.lifx.set_all", false);
            sync.onMessageReceived(message("/com.qualeno.lifx/activate", off.toByteArray()));
            AppHost.waitFor(() -> lamp.power == 0);
        }
    }

    /**
     * Its source node is "watch", whereas receive reports "phone".
     */
    private static MessageEvent message(String path, byte[] data) {
        return new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return "watch"; }
        };
    }
}
