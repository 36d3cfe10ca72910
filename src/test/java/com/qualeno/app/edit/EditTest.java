package com.qualeno.app.edit;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.app.MainActivity;
import com.qualeno.app.MainHost;
import com.qualeno.app.onboarding.WelcomeActivity;
import com.qualeno.app.util.AppPreferences;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.app.R;
import com.qualeno.app.controller.ControlScreen;
import com.qualeno.app.dashboard.ExperimentalLightsGridFragment;
import com.qualeno.app.edit.tile.MultiZoneConfigurationState;
import com.qualeno.app.edit.tile.TileConfigurationFragment;
import com.qualeno.app.edit.tile.TilePositioningCanvas;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Device;
import com.qualeno.lifx.service.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Predicate;

import stubs.bulb.StandInBulb;
import stubs.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/** Light, group and location settings and the app settings, reached from the dashboard against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class EditTest {

    private static Fragment content(MainHost host) {
        return host.main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> cls, Predicate<T> p) {
        // Unlike the control screen tests' search, visibility is not required here; callers put
        // isShown in the predicate when it matters.
        if (cls.isInstance(root) && p.test((T) root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls, p);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView text(View root, String text) {
        // contentEquals compares characters, so styled or spanned titles still match plain
        // strings.
        return find(root, TextView.class, t -> t.isShown() && text.contentEquals(t.getText()));
    }

    /** Taps the shown text's nearest clickable view. */
    private static void tap(View root, String text) {
        // A missing text makes v null and the loop below throws, failing the test.
        View v = text(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The control screen of the dashboard tile with the given label, then its settings button. */
    private static void openSettingsOf(MainHost host, String label) throws Exception {
        // The label must be shown, not just present, so the dashboard has bound its data.
        AppHost.waitFor(() -> content(host) instanceof ExperimentalLightsGridFragment && content(host).isResumed()
                && text(content(host).getView(), label) != null);
        tap(content(host).getView(), label);
        // Until the settings button has a listener a click on it would do nothing.
        AppHost.waitFor(() -> content(host) instanceof ControlScreen && content(host).getView() != null
                && content(host).getView().findViewById(R.id.dialog_action_settings).hasOnClickListeners());
        // the title has room beside the favourite and settings buttons and their badge
        AppHost.waitFor(() -> {
            // A title with positive width has been laid out beside the toolbar's buttons, the
            // state a user sees before tapping.
            android.support.v7.widget.Toolbar bar = content(host).getView().findViewById(R.id.toolbar);
            TextView title = text(bar, String.valueOf(bar.getTitle()));
            return title != null && title.getWidth() > 0;
        });
        content(host).getView().findViewById(R.id.dialog_action_settings).performClick();
    }

    /** A row of a list screen (the last that shows the text: a section title comes before its entries), with the view that the adapter makes for it. */
    private static View row(ListFragment screen, String text) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        // Scanning from the end picks the entry over a section title with the same text.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            // A null convertView makes the adapter build a new view each call, so this is not the
            // on-screen row and repeated calls inflate again.
            View v = adapter.getView(i, null, list);
            if (find(v, TextView.class, t -> text.contentEquals(t.getText())) != null) {
                // The position is stored in the tag for tapRow to pass to performItemClick.
                v.setTag(i);
                return v;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static void tapRow(ListFragment screen, String text) throws Exception {
        // rows that the light's cloud state brings may come after the screen
        AppHost.waitFor(() -> {
            try {
                return row(screen, text) != null;
            } catch (AssertionError e) {
                return false;
            }
        });
        // Fetched again after the wait because the lambda's view is not kept.
        View v = row(screen, text);
        // The id is passed as 0; the listener receives the row's view and position.
        screen.getListView().performItemClick(v, (Integer) v.getTag(), 0);
    }

    private static <T extends Fragment> T waitForScreen(MainHost host, Class<T> cls) throws Exception {
        AppHost.waitFor(() -> cls.isInstance(content(host)) && content(host).isResumed()
                && (!(content(host) instanceof ListFragment) || ((ListFragment) content(host)).getListAdapter() != null));
        return cls.cast(content(host));
    }

    private static String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /** Claimed by the account before the app first sees it. */
    private static void owned(StandInBulb bulb, CloudStandIn.Account account) {
        // The owner bytes come from the account's uuid through LUID, so the app sees the bulb as
        // already claimed by that account.
        bulb.owner = new Device.StateOwner(new LUID(account.uuid).toBytes(), "", 1);
    }

    private static boolean unowned(StandInBulb bulb) {
        // Any non-zero byte counts as owned; an empty array is treated as unowned.
        for (byte b : bulb.owner.getOwner()) if (b != 0) return false;
        return true;
    }

    private static AlertDialog dialog() {
        // Throws ClassCastException if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void renameLightRefusesAnEmptyName() throws Exception {
        try (MainHost host = new MainHost(2)) {
            StandInBulb lamp = host.bulbs.bulbs().get(0);
            openSettingsOf(host, "Desk Lamp");
            EditLightFragment edit = waitForScreen(host, EditLightFragment.class);

            // Only the visible EditText in the name row is edited, in case the row also holds a
            // hidden one.
            EditText name = find(row(edit, "Desk Lamp"), EditText.class, t -> t.getVisibility() == View.VISIBLE);
            name.setText("");
            // The empty name is rejected synchronously and the old text restored.
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("Desk Lamp", name.getText().toString());

            name.setText("Reading Lamp");
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            AppHost.waitFor(() -> "Reading Lamp".equals(lamp.label));
        }
    
    }

    @Test
    public void claimPutsTheLightOnTheAccount() throws Exception {
        try (MainHost host = new MainHost(2)) {
            StandInBulb lamp = claimUnregisteredDeskLamp(host);
            waitUntilClaimed(host, lamp);
        }
    }

    @Test
    public void claimLeftAndReturnedToStillGivesTheScreenBack() throws Exception {
        try (MainHost host = new MainHost(2)) {
            StandInBulb lamp = claimUnregisteredDeskLamp(host);
            // The window stops taking touches as soon as the claim starts.
            assertTrue(touchBlocked(host));
            // the user leaves the app while the claim runs and comes back
            host.main.pause().resume();
            waitUntilClaimed(host, lamp);
            AppHost.waitFor(() -> !touchBlocked(host));
        }
    }

    /** The first light, off the account, claimed from its settings screen. */
    private static StandInBulb claimUnregisteredDeskLamp(MainHost host) throws Exception {
        StandInBulb lamp = host.bulbs.bulbs().get(0);
        synchronized (host.account) {
            // Under the account's lock the lamp leaves the account, so the settings screen offers
            // the claim row.
            host.account.devices.remove(lamp.serial);
        }
        openSettingsOf(host, "Desk Lamp");
        tapRow(waitForScreen(host, EditLightFragment.class), string(com.qualeno.lifx.R.string.edit_light_button_claim));
        return lamp;
    }

    private static void waitUntilClaimed(MainHost host, StandInBulb lamp) throws Exception {
        AppHost.waitFor(() -> {
            synchronized (host.account) {
                // Both sides must agree: the account lists the serial and the bulb carries a
                // non-zero owner.
                return host.account.devices.containsKey(lamp.serial) && !unowned(lamp);
            }
        });
    }

    private static boolean touchBlocked(MainHost host) {
        return (host.main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    @Test
    public void moveLightToAnotherGroupAndANewLocation() throws Exception {
        // Bulbs 0 and 2 start owned by the account; bulb 1 does not.
        try (MainHost host = new MainHost(3, (b, a) -> { owned(b[0], a); owned(b[2], a); })) {
            StandInBulb lamp = host.bulbs.bulbs().get(0);
            // The Office group must be known before the group list is opened, or its row would be
            // missing.
            AppHost.waitFor(() -> host.client().getGroups().stream().anyMatch(g -> "Office".equals(g.getName())));
            openSettingsOf(host, "Desk Lamp");
            tapRow(waitForScreen(host, EditLightFragment.class), string(com.qualeno.lifx.R.string.edit_light_group));
            // Choosing a group returns to the light's settings, which the next waitForScreen
            // depends on.
            tapRow(waitForScreen(host, EditLightGroupFragment.class), "Office");
            AppHost.waitFor(() -> "Office".equals(lamp.group.getLabel()));

            tapRow(waitForScreen(host, EditLightFragment.class), string(com.qualeno.lifx.R.string.edit_light_location));
            // The new location is typed into a dialog rather than picked from the list.
            waitForScreen(host, EditLightLocationFragment.class).getView().findViewById(R.id.new_location_button).performClick();
            ((EditText) dialog().findViewById(R.id.edit_text_location_group)).setText("Cottage");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.waitFor(() -> "Cottage".equals(lamp.location.getLabel()));
            // The other light stays in Home, so only the lamp moved.
            assertEquals("Home", host.bulbs.bulbs().get(1).location.getLabel());
        }
    }

    @Test
    public void infraredBrightness() throws Exception {
        try (MainHost host = new MainHost(1, (b, a) -> {
            owned(b[0], a);
            // Sets vendor and product 29, which the test relies on for the infrared row to appear.
            b[0].version = new Device.StateVersion(StandInBulb.VENDOR, 29, 0);
        })) {
            StandInBulb lamp = host.bulbs.bulbs().get(0);
            // The light must be reachable through the cloud before its settings are opened.
            AppHost.waitFor(() -> host.client().getAllLights().getFirstLight().getReachability().isReachableViaCloud());
            openSettingsOf(host, "Desk Lamp");
            tapRow(waitForScreen(host, EditLightFragment.class), string(com.qualeno.lifx.R.string.edit_infrared_intensity));
            tapRow(waitForScreen(host, EditLightNVBrightnessFragment.class), string(com.qualeno.lifx.R.string.infrared_intensity_hundred));
            AppHost.waitFor(() -> lamp.infrared == 65535);
        }
    }

    @Test
    public void factoryReset() throws Exception {
        try (MainHost host = new MainHost(1, (b, a) -> owned(b[0], a))) {
            StandInBulb lamp = host.bulbs.bulbs().get(0);
            openSettingsOf(host, "Desk Lamp");
            tapRow(waitForScreen(host, EditLightFragment.class), string(com.qualeno.lifx.R.string.factory_reset_light));
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.waitFor(() -> "".equals(lamp.label) && unowned(lamp));
        }
    }

    @Test
    public void deleteLightLeavesTheDashboardWithoutIt() throws Exception {
        try (MainHost host = new MainHost(2, true)) {
            StandInBulb lamp = host.bulbs.bulbs().get(0);
            // A copy-on-write list because the observer may be called on any thread while the test
            // thread reads it.
            java.util.List<Thread> notifiers = new java.util.concurrent.CopyOnWriteArrayList<>();
            openSettingsOf(host, "Desk Lamp");
            tapRow(waitForScreen(host, EditLightFragment.class), string(com.qualeno.lifx.R.string.delete_light));
            synchronized (host.account) { // the cloud answers the removal once the dashboard is back
                dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // While the lock is held the cloud has not answered, so the dashboard is back and
                // still lists the lamp.
                AppHost.waitFor(() -> host.main.get().getSupportFragmentManager().getBackStackEntryCount() == 0 && content(host) instanceof ExperimentalLightsGridFragment
                        && content(host).isResumed() && text(content(host).getView(), "Desk Lamp") != null);
                // the threads that tell the dashboard's list of its changes (RecyclerView takes them on the main thread only)
                ((RecyclerView) content(host).getView().findViewById(R.id.animated_list)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeRemoved(int positionStart, int itemCount) {
                        notifiers.add(Thread.currentThread());
                    }
                });
            }
            AppHost.waitFor(() -> {
                synchronized (host.account) {
                    return !host.account.devices.containsKey(lamp.serial) && host.client().getAllLights().size() == 1;
                }
            });
            // the dashboard lays its rows out again, bound to the items that are left
            AppHost.waitFor(() -> {
                View grid = content(host).getView().findViewById(R.id.animated_list);
                // Measuring and laying out by hand at a fixed 1080 by 4000 px forces the list to
                // rebind rows after the removal.
                grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                grid.layout(0, 0, 1080, 4000);
                return text(grid, "Hall Light") != null && text(grid, "Desk Lamp") == null;
            });
            assertFalse(notifiers.isEmpty());
            // Every removal notice must have come on the main looper's thread.
            assertTrue(notifiers.stream().allMatch(t -> t == android.os.Looper.getMainLooper().getThread()));
        }
    }

    @Test
    public void renameGroupAndLocation() throws Exception {
        try (MainHost host = new MainHost(2, (b, a) -> { owned(b[0], a); owned(b[1], a); })) {
            openSettingsOf(host, "Living Room");
            // Opening settings for a group shows a name dialog instead of a list screen.
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ((EditText) dialog().findViewById(R.id.name)).setText("Lounge");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.waitFor(() -> host.bulbs.bulbs().stream().allMatch(b -> "Lounge".equals(b.group.getLabel())));

            host.main.get().getSupportFragmentManager().popBackStack();
            // The all-groups tile opens the location's dialog, whose name field must first show
            // Home.
            openSettingsOf(host, string(com.qualeno.lifx.R.string.all_groups));
            AppHost.waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.name) != null
                    && "Home".contentEquals(((EditText) dialog().findViewById(R.id.name)).getText()));
            ((EditText) dialog().findViewById(R.id.name)).setText("Cottage");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppHost.waitFor(() -> host.bulbs.bulbs().stream().allMatch(b -> "Cottage".equals(b.location.getLabel())));
        }
    }

    @Test
    public void tilePositionsShownAndAMovedTileSent() throws Exception {
        try (MainHost host = new MainHost(4)) {
            // Bulb 3 is the tiled device; tiles[4] below is the chain's last tile.
            StandInBulb tiles = host.bulbs.bulbs().get(3);
            openSettingsOf(host, "Wall Tiles");
            tapRow(waitForScreen(host, EditLightFragment.class), string(com.qualeno.lifx.R.string.configure_tile));
            TileConfigurationFragment screen = waitForScreen(host, TileConfigurationFragment.class);
            TilePositioningCanvas canvas = screen.dataBinding.canvas;
            AppHost.waitFor(() -> canvas.getDevicePositions() != null && canvas.getWidth() > 0);
            // the pixels of the last tile, at (4, 0); a finger drags it two tiles left and one down
            int left = canvas.getWidth(), right = 0, bottom = 0;
            // Scanning every column and every fourth row finds tile 4's left and right edges and
            // its lowest sampled row.
            for (int x = 0; x < canvas.getWidth(); x++)
                for (int y = 0; y < canvas.getHeight(); y += 4) {
                    MultiZoneConfigurationState s = canvas.getTileAt(x, y);
                    if (s != null && s.getIndex() == 4) { left = Math.min(left, x); right = Math.max(right, x); bottom = y; }
                }
            // If tile 4 spans x 400 to 499 with bottom 496, size = 100, x = 450 and y = 446, its
            // centre when square.
            float size = right - left + 1, x = left + size / 2, y = bottom - size / 2;
            long t = android.os.SystemClock.uptimeMillis();
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - size, y + size / 2, 0));
            // The finger ends 2 × size left and 1 × size down, so the tile should land two tiles
            // left and one down.
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 2 * size, y + size, 0));
            // the light's next polls answered (its chain among them) before Done, as while a user looks
            long dragged = System.nanoTime();
            // heardAt is in System.nanoTime units, so it compares directly with the drag time.
            AppHost.waitFor(() -> tiles.heardAt > dragged);
            long heard = tiles.heardAt;
            // 2_000_000_000 ns is two seconds of further polls after the first heard one.
            AppHost.waitFor(() -> tiles.heardAt > heard + 2_000_000_000L);
            screen.getView().findViewById(R.id.done_button).performClick();
            // The tile moves from x 4 to 2; one tile down on screen becomes user y of -1.
            AppHost.waitFor(() -> tiles.tiles[4].getUserX() == 2f && tiles.tiles[4].getUserY() == -1f);
        }
    }

    @Test
    public void settingsZoomHelpFeedbackLegalLicencesAndLogOut() throws Exception {
        try (MainHost host = new MainHost(1)) {
            MainActivity main = host.main.get();
            AppHost.waitFor(() -> content(host) instanceof ExperimentalLightsGridFragment && content(host).isResumed());
            shadowOf(main).clickMenuItem(R.id.action_settings);
            SettingsFragment settings = waitForScreen(host, SettingsFragment.class);
            // the footer names the app's version and build from the manifest
            ListAdapter rows = settings.getListAdapter();
            // The last adapter row is the footer, whose label must begin with the manifest's
            // version and build.
            assertTrue(((TextView) rows.getView(rows.getCount() - 1, null, settings.getListView()).findViewById(R.id.footerLabel)).getText().toString().startsWith("3.10.0 (b6105) "));

            boolean small = AppPreferences.INSTANCE.isSmallBulbSize(main);
            // The row's text depends on the current zoom, so the tap must flip the stored
            // preference.
            tapRow(settings, string(small ? com.qualeno.lifx.R.string.zoom_in_dashboard : com.qualeno.lifx.R.string.zoom_out_dashboard));
            assertEquals(!small, AppPreferences.INSTANCE.isSmallBulbSize(main));

            tapRow(settings, string(com.qualeno.lifx.R.string.location_option_help));
            // Help opens an activity whose data is the support address.
            assertEquals("http://support.example", shadowOf(main).getNextStartedActivity().getDataString());

            // the Wi-Fi's DHCP details, which the report reads (Robolectric's Wi-Fi has none)
            shadowOf((android.net.wifi.WifiManager) main.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE)).setDhcpInfo(new android.net.DhcpInfo());
            tapRow(settings, string(com.qualeno.lifx.R.string.settings_feedback));
            AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            // The started activity wraps the mail intent in EXTRA_INTENT; its first recipient is
            // checked.
            Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

            tapRow(settings, string(com.qualeno.lifx.R.string.settings_legal));
            tapRow(waitForScreen(host, LegalFragment.class), string(com.qualeno.lifx.R.string.legal_licenses));
            waitForScreen(host, LicenseFragment.class);
            main.getSupportFragmentManager().popBackStack();
            // Two pops leave the licences and legal screens and return to settings.
            main.getSupportFragmentManager().popBackStack();

            String email = AndroidCloudConfiguration.loadCredentials(main).getEmail();
            // The account's email row is the log-out entry, and tapping it starts the welcome
            // activity.
            tapRow(waitForScreen(host, SettingsFragment.class), email);
            assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // the log-out request goes to LifxService, which forgets the account
            Intent logOut;
            // Other services may have been started; this skips them until the log-out intent,
            // throwing if none carries the flag.
            do logOut = shadowOf(host.app).getNextStartedService();
            while (!logOut.getBooleanExtra(LifxService.EXTRA_ACTION_LOG_OUT, false));
            // Robolectric only records started services, so the command is delivered by hand with
            // flags 0 and start id 2.
            host.service.withIntent(logOut).startCommand(0, 2);
            AppHost.waitFor(() -> AndroidCloudConfiguration.loadCredentials(main) == null);
        }
    }
}
