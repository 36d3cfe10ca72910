/*
 * Robolectric tests that drive MainActivity and its dashboard grid through whole user flows. Each
 * test opens its own MainHost (or, in the first test, StandInBulbs and a service) in
 * try-with-resources, so nothing carries over between tests. The static helpers find the grid's
 * adapter, a header by its persistence key, a light, group or location by name through the client,
 * and an item's adapter position by item id. The tile helper combines these to scroll to an item
 * and return the binding of its view holder. Most waits go through AppHost.waitFor conditions, and
 * the helpers return null or -1 so those conditions can poll them before the dashboard is built.
 */
package com.qualeno.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeno.app.controller.ControlScreen;
import com.qualeno.app.controller.FavouriteManager;
import com.qualeno.app.dashboard.DashboardAdapter;
import com.qualeno.app.dashboard.DashboardViewHolder;
import com.qualeno.app.dashboard.SelectOptionDialog;
import com.qualeno.app.dashboard.item.HeaderItem;
import com.qualeno.app.dashboard.item.LightTargetGroup;
import com.qualeno.app.databinding.ExperimentalLightsGridGroupBinding;
import com.qualeno.app.databinding.ExperimentalLightsGridSceneBinding;
import com.qualeno.app.databinding.ExperimentalLightsGridScheduleBinding;
import com.qualeno.app.databinding.ExperimentalLightsGridTileBinding;
import com.qualeno.app.dashboard.item.RemoteContentItem;
import com.qualeno.app.edit.CloudClaimDialog;
import com.qualeno.app.edit.LocationDialog;
import com.qualeno.app.edit.SettingsFragment;
import com.qualeno.app.scenes.EditSceneActivity;
import com.qualeno.app.schedules.EditScheduleActivity;
import com.qualeno.app.onboarding.WelcomeActivity;
import com.qualeno.app.whatsnew.WhatsNewActivity;
import com.qualeno.core.cloud.CloudServices;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Device;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import stubs.bulb.StandInBulb;
import stubs.bulb.StandInBulbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher and its dashboard against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fixed ids for the seeded scene and schedule; tests find their tiles by new
     * LUID(...).hashCode(), the form the header items report as their item id.
     */
    private static final String SCENE = "5c3a2b1e-0000-4000-8000-0000000000d1", SCHEDULE = "5c3a2b1e-0000-4000-8000-0000000000d2";

    /**
     * Reads the adapter from the activity currently held by host.main, so it follows the activity
     * the controller holds.
     */
    private static DashboardAdapter adapter(MainHost host) {
        return adapter(host.main.get());
    }

    /**
     * Null while no grid is in the layout, for example while the control screen fills the content
     * frame; header and position treat null as "not there yet".
     */
    private static DashboardAdapter adapter(MainActivity main) {
        RecyclerView grid = main.findViewById(com.qualeno.app.R.id.animated_list);
        return grid == null ? null : (DashboardAdapter) grid.getAdapter();
    }

    private static RecyclerView grid(MainHost host) {
        return host.main.get().findViewById(com.qualeno.app.R.id.animated_list);
    }

    /**
     * Returns null when the adapter or the header is missing, so it can be polled inside a wait
     * condition.
     */
    private static HeaderItem<?> header(MainHost host, String key) {
        return header(adapter(host), key);
    }

    /**
     * Linear search by persistence key; the first header with an equal key wins.
     */
    private static HeaderItem<?> header(DashboardAdapter adapter, String key) {
        if (adapter == null) return null;
        for (HeaderItem<?> header : adapter.getHeaderItems()) if (header.getPersistenceKey().equals(key)) return header;
        return null;
    }

    /** The names of the lights, groups and locations under a header. */
    private static List<String> names(MainHost host, String key) {
        // Keeps the header's item order. The header must already exist and hold only
        // LightTargetGroup items, otherwise this throws, so callers use it only after a wait.
        List<String> names = new ArrayList<>();
        for (Object item : header(host, key).getItems()) names.add(((LightTargetGroup) item).getLightEntity().getName());
        return names;
    }

    /** The light, group or location of that name, once the client knows it. */
    private static LightEntity entity(MainHost host, String name) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals and
        // must still pass the match out.
        LightEntity[] found = {null};
        AppHost.waitFor(() -> {
            for (Location location : host.client().getLocations()) {
                // Groups come first, then lights, then the location itself; found[0] is
                // overwritten on each match, so with duplicate names the last one scanned wins.
                List<LightEntity> all = new ArrayList<>(location.getGroups());
                all.addAll(location.getLights());
                all.add(location);
                for (LightEntity entity : all) if (name.equals(entity.getName())) found[0] = entity;
            }
            // Keeps the wait polling until the client has learned of an entity with that name.
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Checks adapter for null on every pass; -1 means the item is not in the grid, or there is no
     * grid.
     */
    private static int position(DashboardAdapter adapter, long itemId) {
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) if (adapter.getItemId(i) == itemId) return i;
        return -1;
    }

    /** Scrolls the dashboard to the first item with the id and gives the binding of its tile. */
    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T tile(MainHost host, long itemId) throws Exception {
        RecyclerView grid = grid(host);
        // The position last scrolled to, kept across polls; -1 until the item is found.
        int[] at = {-1};
        // the item's position as it is when its holder is laid out there (items may still come in before it)
        AppHost.waitFor(() -> {
            int p = position(adapter(host), itemId);
            // Scrolls only when the position has changed since the last poll, so items that arrive
            // earlier in the list move the target and trigger a new scroll.
            if (p != at[0]) grid.scrollToPosition(at[0] = p);
            RecyclerView.ViewHolder holder = p < 0 ? null : grid.findViewHolderForAdapterPosition(p);
            // A holder counts only when no adapter updates are pending and its view type matches
            // the adapter's type at that position, so a holder still bound to another kind of item
            // is not returned.
            return holder != null && !grid.hasPendingAdapterUpdates() && holder.getItemViewType() == adapter(host).getItemViewType(p);
        });
        // The unchecked cast leaves the type check to the caller: a binding type that doesn't fit
        // the tile kind fails with ClassCastException where the result is assigned.
        return (T) ((DashboardViewHolder) grid.findViewHolderForAdapterPosition(at[0])).getBinding();
    }

    private static <T extends ViewDataBinding> T tile(MainHost host, String name) throws Exception {
        // An entity tile's item id is the hash of its id, the same value position matches against.
        return tile(host, entity(host, name).getId().hashCode());
    }

    /**
     * First run: main launches WhatsNew and Welcome, then the sign-in result brings the dashboard
     * with a discovered light.
     */
    @Test
    public void onFirstRunWhatsNewAndWithoutCredentialsTheWelcomeScreenOpensAndSignInBringsTheDashboard() throws Exception {
        try (StandInBulbs bulbs = StandInBulbs.start(0, StandInBulbs.standard(1))) {
            android.app.Application app = AppHost.setUp(bulbs);
            // Signs up an account in the cloud, then clears the app's stored data so main starts
            // with no credentials.
            new CloudServices(new AndroidCloudConfiguration(app, AppHost.cloud().endpoint(), AppHost.cloud().brokerHost(), AppHost.cloud().brokerPort()), () -> { })
                    .getAuthenticationManager().signUp("dash@example.com", "secret", true, false).await();
            AndroidCloudConfiguration.clearStoredData(app);
            ServiceController<LifxService> service = AppHost.startService(new Intent(app, LifxService.class).putExtra(LifxService.EXTRA_ACTION_DISCOVERY, true));
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            List<String> started = new ArrayList<>();
            ShadowActivity.IntentForResult welcome = null;
            // Drains every activity main started for a result; the launch with request code 4 is
            // kept as the Welcome one.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(main.get()).getNextStartedActivityForResult()) != null; ) {
                started.add(next.intent.getComponent().getClassName());
                if (next.requestCode == 4) welcome = next;
            }
            assertTrue(started.containsAll(List.of(WhatsNewActivity.class.getName(), WelcomeActivity.class.getName())));
            assertEquals(WelcomeActivity.class.getName(), welcome.intent.getComponent().getClassName());

            // Main is paused and stopped as it would be while Welcome covers it.
            main.pause().stop();
            WelcomeActivity signIn = Robolectric.buildActivity(WelcomeActivity.class, welcome.intent).setup().get();
            signIn.findViewById(R.id.btn_sign_in).performClick();
            // The sign-in button has added the form once the fragment manager holds exactly one
            // fragment.
            AppHost.waitFor(() -> signIn.getSupportFragmentManager().getFragments().size() == 1);
            View form = signIn.getSupportFragmentManager().getFragments().get(0).getView();
            ((EditText) form.findViewById(R.id.email_field)).setText("dash@example.com");
            ((EditText) form.findViewById(R.id.password_field)).setText("secret");
            form.findViewById(R.id.btn_sign_in).performClick();
            // Sign-in is complete once the activity is finishing, and its result has been set by
            // then.
            AppHost.waitFor(signIn::isFinishing);

            // Hands Welcome's result code and intent back to main, as the framework would when
            // Welcome closes.
            shadowOf(main.get()).receiveResult(welcome.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
            main.restart().resume();
            AppHost.waitFor(() -> !service.get().getClient().getAllLights().isEmpty());
            // A light's tile has the hash of its id as item id; the wait below holds once that
            // tile is in the grid.
            long lamp = service.get().getClient().getAllLights().iterator().next().getId().hashCode();
            AppHost.waitFor(() -> position(adapter(main.get()), lamp) >= 0);
            // Tears down the activity before the service it was bound to.
            main.pause().stop().destroy();
            service.destroy();
        }
    }

    /** Seeds the account with a scene and a schedule and comes back to the app, as after using it elsewhere. */
    private static void seedSceneAndSchedule(MainHost host) throws Exception {
        // The scene and schedule maps change while the account's lock is held, and they are put in
        // together.
        synchronized (host.account) {
            host.account.scenes.put(SCENE, (JsonObject) new JsonParser().parse("{\"uuid\":\"" + SCENE + "\",\"name\":\"Evening\",\"account\":{\"uuid\":\"" + host.account.uuid + "\"},\"devices\":["
                    + "{\"serial_number\":\"d073d5000001\",\"power\":\"on\",\"brightness\":0.5,\"color\":{\"hue\":240,\"saturation\":1,\"kelvin\":3500}}]}"));
            host.account.schedules.put(SCHEDULE, (JsonObject) new JsonParser().parse("{\"uuid\":\"" + SCHEDULE + "\",\"enabled\":true,\"label\":\"Wake\","
                    + "\"params\":{\"operation\":\"set_state\",\"power\":\"on\",\"duration\":1,\"selector\":\"id:d073d5000001\"},"
                    + "\"schedule_options\":{\"recurrence\":{\"weekly\":[\"monday\"]},\"time\":\"07:30\",\"timezone\":\"UTC\"},\"tags\":[]}"));
        }
        // Pausing and resuming the activity, as after using the account elsewhere, makes the
        // dashboard pick up the seeded entries.
        host.main.pause().resume();
        // Waits for exactly one item under each of the two headers, the one scene and the one
        // schedule just seeded.
        AppHost.waitFor(() -> header(host, "dashboard_scenes_expanded") != null && header(host, "dashboard_scenes_expanded").getItems().size() == 1
                && header(host, "dashboard_schedules_expanded") != null && header(host, "dashboard_schedules_expanded").getItems().size() == 1);
    }

    @Test
    public void theDashboardShowsLightsByLocationAndGroupFavouritesScenesSchedulesIntegrationsAndPromotions() throws Exception {
        try (MainHost host = new MainHost(2, true)) {
            // Hall Light becomes a favourite before the seeding's pause and resume, and it must
            // then show under the favourites header.
            FavouriteManager.INSTANCE.addFavourite(host.app, entity(host, "Hall Light").getId());
            seedSceneAndSchedule(host);
            // The location comes first, then its lights.
            assertEquals(List.of("Home", "Desk Lamp", "Hall Light"), names(host, "dashboard_location_expanded"));
            assertEquals(List.of("Home", "Living Room"), names(host, "dashboard_location_groups_expanded"));
            assertEquals(List.of("Hall Light"), names(host, "dashboard_favourites_expanded"));
            assertEquals(new LUID(SCENE).hashCode(), header(host, "dashboard_scenes_expanded").getItems().get(0).getItemId());
            assertEquals(new LUID(SCHEDULE).hashCode(), header(host, "dashboard_schedules_expanded").getItems().get(0).getItemId());
            assertEquals(7, header(host, "dashboard_integrations_expanded").getItems().size());
            // The News header is polled for separately because it may appear after the other
            // headers.
            AppHost.waitFor(() -> header(host, "News") != null);
            assertEquals("Welcome", ((RemoteContentItem) header(host, "News").getItems().get(0)).getLabel());
        }
    }

    @Test
    public void aSceneTileAppliesTheSceneAndAScheduleTileTurnsTheScheduleOff() throws Exception {
        try (MainHost host = new MainHost(2, true)) {
            seedSceneAndSchedule(host);
            ExperimentalLightsGridScheduleBinding schedule = tile(host, new LUID(SCHEDULE).hashCode());
            // Tapping the schedule's gauge must disable it; the client holds only the one seeded
            // schedule, so its first schedule is that one.
            schedule.gaugeView.performClick();
            AppHost.waitFor(() -> !host.client().getSchedules().iterator().next().isEnabled());

            ExperimentalLightsGridSceneBinding scene = tile(host, new LUID(SCENE).hashCode());
            scene.nameView.performClick();
            // Applying the scene changes Desk Lamp's hue; the check allows a difference of up to
            // 200 from the expected value.
            AppHost.waitFor(() -> Math.abs(host.bulbs.bulb("Desk Lamp").color.getHue() - 43690) < 200);
        }
    }

    @Test
    public void tappingALightsGaugeTogglesItsPowerAndALongPressOffersAFade() throws Exception {
        try (MainHost host = new MainHost(2, true)) {
            StandInBulb lamp = host.bulbs.bulb("Desk Lamp");
            Light light = (Light) entity(host, "Desk Lamp");
            // Waits for the light's initial discovery to finish before its tile is used.
            AppHost.waitFor(() -> !light.getInitialDiscovery());
            ExperimentalLightsGridTileBinding tile = tile(host, "Desk Lamp");
            tile.gaugeView.performClick();
            // A tap on the gauge turns the lamp off.
            AppHost.waitFor(() -> lamp.power == StandInBulb.OFF);

            tile.gaugeView.performLongClick();
            // A long press on the gauge shows the fade choices as a SelectOptionDialog tagged
            // selectFadeOption.
            AppHost.waitFor(() -> host.main.get().getSupportFragmentManager().findFragmentByTag("selectFadeOption") != null);
            AlertDialog fade = (AlertDialog) ((SelectOptionDialog) host.main.get().getSupportFragmentManager().findFragmentByTag("selectFadeOption")).getDialog();
            assertEquals(6, fade.getListView().getAdapter().getCount());
            // Choosing the option at index 1 of the six powers the lamp on with a power duration
            // of 30000.
            fade.getListView().performItemClick(null, 1, 1);
            AppHost.waitFor(() -> lamp.power == StandInBulb.ON);
            assertEquals(30000, lamp.powerDuration);
        }
    }

    /**
     * Whatever fragment fills the content frame: the grid, a ControlScreen or SettingsFragment.
     */
    private static Fragment content(MainHost host) {
        return host.main.get().getSupportFragmentManager().findFragmentById(com.qualeno.app.R.id.content_frame);
    }

    /**
     * Clicks the label, checks that a ControlScreen opens tagged with the entity's id, then goes
     * back until the grid fragment and its adapter are there again.
     */
    private void openAndComeBack(MainHost host, String name, View label) throws Exception {
        label.performClick();
        AppHost.waitFor(() -> content(host) instanceof ControlScreen);
        assertEquals(entity(host, name).getId().toString(), content(host).getTag());
        host.main.get().onBackPressed();
        AppHost.waitFor(() -> "grid_fragment".equals(content(host).getTag()) && adapter(host) != null);
    }

    @Test
    public void aLightAGroupAndALocationOpenInTheControlScreenAndBackComesBack() throws Exception {
        try (MainHost host = new MainHost(2, true)) {
            // The wait's condition calls entity, which itself waits until the client knows Desk
            // Lamp.
            AppHost.waitFor(() -> !((Light) entity(host, "Desk Lamp")).getInitialDiscovery());
            // A light's tile has its label under labelBinding, while groups and locations share
            // the group binding's label.
            openAndComeBack(host, "Desk Lamp", ((ExperimentalLightsGridTileBinding) tile(host, "Desk Lamp")).labelBinding.getRoot());
            openAndComeBack(host, "Living Room", ((ExperimentalLightsGridGroupBinding) tile(host, "Living Room")).label.getRoot());
            openAndComeBack(host, "Home", ((ExperimentalLightsGridGroupBinding) tile(host, "Home")).label.getRoot());
        }
    }

    @Test
    public void theAddMenuOpensNewSceneAndNewScheduleAndSettingsOpens() throws Exception {
        try (MainHost host = new MainHost(2, true)) {
            MainActivity main = host.main.get();
            LUID home = entity(host, "Home").getId();
            // Rows 1 and 2 of the add dialog; the intents collected below show that one opens
            // EditSceneActivity and the other EditScheduleActivity.
            for (int row = 1; row <= 2; row++) {
                shadowOf(main).clickMenuItem(com.qualeno.app.R.id.action_add);
                // The add dialog is a framework DialogFragment, so it is looked up with
                // getFragmentManager, not the support fragment manager.
                AppHost.waitFor(() -> main.getFragmentManager().findFragmentByTag("add") != null);
                AlertDialog add = (AlertDialog) ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("add")).getDialog();
                add.getListView().performItemClick(null, row, row);
                // Waits for the dialog to close so the next pass cannot find the old one still
                // there.
                AppHost.waitFor(() -> main.getFragmentManager().findFragmentByTag("add") == null);
            }
            Intent scene = null, schedule = null;
            // Drains every started activity; the last intent for each editor class is kept.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (next.getComponent().getClassName().equals(EditSceneActivity.class.getName())) scene = next;
                if (next.getComponent().getClassName().equals(EditScheduleActivity.class.getName())) schedule = next;
            }
            // Both editors are given the shown location, Home.
            assertEquals(home.toString(), scene.getStringExtra(EditSceneActivity.Companion.getLocationExtraKey()));
            assertEquals(home.toString(), schedule.getStringExtra(EditScheduleActivity.Companion.getTargetKey()));

            shadowOf(main).clickMenuItem(com.qualeno.app.R.id.action_settings);
            AppHost.waitFor(() -> content(host) instanceof SettingsFragment);
            main.onBackPressed();
            AppHost.waitFor(() -> "grid_fragment".equals(content(host).getTag()));
        }
    }

    @Test
    public void anUnclaimedLightIsOfferedForClaiming() throws Exception {
        try (MainHost host = new MainHost(1, true)) {
            // With auto-claim turned off, a light that joins must bring up the claim dialog.
            CloudClaimDialog.Companion.setAutoClaimEnabled(false);
            // Unlike the one in showCabin, this new bulb is given no owner.
            host.bulbs.add(new StandInBulb(StandInBulb.Kind.COLOUR, "d073d5000009", "Porch", "Outside"));
            AppHost.waitFor(() -> host.main.get().getSupportFragmentManager().findFragmentByTag("cloud_claim_dialog") instanceof CloudClaimDialog);
        }
    }

    @Test
    public void theLocationSwitchesFromTheTitle() throws Exception {
        try (MainHost host = new MainHost(1, true)) {
            // After the switch, the location header lists Cabin and its one light, Porch.
            showCabin(host);
            assertEquals(List.of("Cabin", "Porch"), names(host, "dashboard_location_expanded"));
        }
    }

    /** A light of a second location, Cabin, joins; the title's location list switches the dashboard to it. */
    private static LUID showCabin(MainHost host) throws Exception {
        StandInBulb porch = new StandInBulb(StandInBulb.Kind.COLOUR, "d073d5000009", "Porch", "Outside");
        porch.location = new Device.StateLocation(StandInBulb.id("Cabin"), "Cabin", StandInBulb.FIRMWARE_BUILD);
        // The owner is copied from the host's first bulb, unlike in
        // anUnclaimedLightIsOfferedForClaiming.
        porch.owner = host.bulbs.bulbs().get(0).owner;
        host.bulbs.add(porch);
        // Waits until the client knows the new location before it opens the list.
        LUID cabin = entity(host, "Cabin").getId();
        MainActivity main = host.main.get();
        main.findViewById(com.qualeno.app.R.id.text_view_title).performClick();
        AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("location") != null);
        AlertDialog locations = (AlertDialog) ((LocationDialog) main.getSupportFragmentManager().findFragmentByTag("location")).getDialog();
        // The list must hold three entries before one is picked, so Cabin has been added.
        AppHost.waitFor(() -> locations.getListView().getAdapter().getCount() == 3);
        // Index 1 is Cabin, as the wait below confirms through getActiveLocation.
        locations.getListView().performItemClick(null, 1, 1);
        AppHost.waitFor(() -> cabin.equals(main.getActiveLocation()) && header(host, "dashboard_location_expanded") != null);
        return cabin;
    }

    @Test
    public void aLocationAskedForByANewIntentStaysWhenTheScreenResumes() throws Exception {
        // The launch intent already asks for Cabin, so this checks that a later new intent takes
        // precedence over it.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.LOCATION_EXTRA, new LUID(StandInBulb.id("Cabin")).toString());
        try (MainHost host = new MainHost(1, true, launch)) {
            showCabin(host);
            LUID home = entity(host, "Home").getId();
            host.main.pause();
            // Robolectric reports the pause's unbind as a disconnect: it arrives before the screen binds again
            shadowOf(Looper.getMainLooper()).idle();
            // The new intent asks for Home and then resumes, so the location it names must hold
            // once the screen binds again.
            host.main.newIntent(new Intent(host.app, MainActivity.class).putExtra(MainActivity.LOCATION_EXTRA, home.toString())).resume();
            // bound again, the screen resolves its location once more
            shadowOf(Looper.getMainLooper()).idle();
            AppHost.waitFor(() -> header(host, "dashboard_location_expanded") != null);
            assertEquals(home, host.main.get().getActiveLocation());
            // Only Home's own light is listed, so the dashboard has left Cabin.
            assertEquals(List.of("Home", "Desk Lamp"), names(host, "dashboard_location_expanded"));
        }
    }

    @Test
    public void aNewScheduleTargetsTheShownLocation() throws Exception {
        try (MainHost host = new MainHost(1, true)) {
            LUID cabin = showCabin(host);
            MainActivity main = host.main.get();
            shadowOf(main).clickMenuItem(com.qualeno.app.R.id.action_add);
            AppHost.waitFor(() -> main.getFragmentManager().findFragmentByTag("add") != null);
            ((AlertDialog) ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("add")).getDialog()).getListView().performItemClick(null, 2, 2);
            Intent schedule = null;
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
                if (next.getComponent().getClassName().equals(EditScheduleActivity.class.getName())) schedule = next;
            // The new schedule targets Cabin, the location shown, not Home.
            assertEquals(cabin.toString(), schedule.getStringExtra(EditScheduleActivity.Companion.getTargetKey()));
        }
    }

    @Test
    public void firmwareUpdateNotificationsStillShowAfterTheUserLeavesAndReturns() throws Exception {
        try (MainHost host = new MainHost(1, true)) {
            // A full leave-and-return cycle, so the broadcast arrives at the recreated screen
            // state.
            host.main.pause().stop().restart().start().resume();
            // An OTA status broadcast with status 1 for Desk Lamp must produce a notification.
            host.app.sendBroadcast(new Intent("com.qualeno.ota.OTA_STATUS_BROADCAST")
                    .putExtra("OTA_STATUS_BROADCAST_EXTRA_STATUS", 1).putExtra("OTA_STATUS_BROADCAST_EXTRA_NAME", "Desk Lamp"));
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            AppHost.waitFor(() -> shadowOf(notifications).getNotification(23652) != null);
            // The notification's title is the name carried in the broadcast.
            assertEquals("Desk Lamp", shadowOf(notifications).getNotification(23652).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
    }
}
