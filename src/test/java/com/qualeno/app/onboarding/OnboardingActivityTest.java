/*
 * Drives OnboardingActivity under Robolectric. One bulb already answers on the network served by
 * StandInBulbs, and a fresh bulb sits behind FreshBulbAccessPoint; PhoneWifi knows both the home
 * network and that access point. setUp builds these in dependency order, signs up a new account
 * and starts LifxService before launching the screen. Each test moves the flow on by clicking list
 * items and dialog buttons and polls with waitFor, which also delivers started-service intents to
 * LifxService or OnboardingService and moves the phone's Wi-Fi. tearDown releases the services,
 * the access point and the bulbs.
 */
package com.qualeno.app.onboarding;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.qualeno.app.onboarding.customise.CustomiseFragment;
import com.qualeno.core.cloud.CloudServices;
import com.qualeno.core.structle.Wifi;
import com.qualeno.lifx.R;
import com.qualeno.lifx.onboarding.OnboardingService;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.bulb.FreshBulbAccessPoint;
import stubs.bulb.StandInBulb;
import stubs.bulb.StandInBulbs;
import stubs.cloud.CloudStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a light through the older flow, OnboardingActivity as the manifest names it (signed in):
 * choose the fresh light, which OnboardingService joins over its access point, choose the home
 * network, send its password (refused while empty), then name the light and put it in a group and
 * a location, which registers it to the account.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {
    /**
     * HOME is both the network the access point offers the fresh bulb and one the phone knows. KEY
     * is its password, which the second test checks arrives at the bulb's station.
     */
    private static final String HOME = "Home Wi-Fi", KEY = "correct horse";

    private StandInBulbs bulbs;
    private FreshBulbAccessPoint ap;
    private PhoneWifi phone;
    private ServiceController<LifxService> service;
    /**
     * Built lazily in waitFor the first time OnboardingService is asked to start, so it stays null
     * in a test that never gets that far.
     */
    private ServiceController<OnboardingService> onboarding;
    private Application app;
    private CloudStandIn cloud;
    private ActivityController<OnboardingActivity> screen;
    private OnboardingActivity activity;
    /** a new account for each test (the cloud stand-in outlives a test) */
    private final String email = "lin" + System.nanoTime() + "@example.com";

    @Before
    public void setUp() throws Exception {
        cloud = AppHost.cloud();
        // FreshBulbAccessPoint and AppHost.setUp both take this one-bulb set, so it must exist
        // before either.
        bulbs = StandInBulbs.start(0, StandInBulbs.standard(1));
        // The fresh bulb, serial d073d5000006, sits behind this access point, which is given the
        // home network's SSID, WPA2 mixed PSK security and KEY so the join can be checked against
        // them.
        ap = new FreshBulbAccessPoint(bulbs, new StandInBulb(StandInBulb.Kind.COLOUR, "d073d5000006", "", "Hall"), FreshBulbAccessPoint.DEFAULT_PORT)
                .network(HOME, Wifi.Security.WPA2_MIXED_PSK, KEY);
        app = AppHost.setUp(bulbs);
        // Stored under the processor's device-address key before the activity starts, so
        // onboarding addresses the bulb at 127.0.0.1.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ReactiveOnboardingProcessor.DEVICE_ADDRESS_KEY, "127.0.0.1").commit();
        // Each network is listed by SSID, BSSID, capability string and key. The access point's
        // entry lists no security and an empty key.
        phone = new PhoneWifi(app)
                .network(HOME, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", KEY)
                .network(ap.ssid, ap.bssid, "[ESS]", "");
        // The phone starts on the home network; waitFor later makes it follow the networks the app
        // asks for.
        phone.join(HOME);
        // A unique email per test, because the cloud keeps accounts between tests; await blocks
        // until sign-up is answered.
        new CloudServices(new AndroidCloudConfiguration(app, cloud.endpoint(), cloud.brokerHost(), cloud.brokerPort()), () -> { })
                .getAuthenticationManager().signUp(email, "hypatia", true, false).await();
        // LifxService starts with discovery on before the activity exists, so the bulb list has a
        // source when the screen first asks.
        service = AppHost.startService(new Intent(app, LifxService.class).putExtra(LifxService.EXTRA_ACTION_DISCOVERY, true));
        screen = Robolectric.buildActivity(OnboardingActivity.class).setup();
        activity = screen.get();
    }

    @After
    public void tearDown() {
        // Null when the test never reached an OnboardingService start.
        if (onboarding != null) onboarding.destroy();
        service.destroy();
        ap.close();
        bulbs.close();
    }

    /** Android's part: starts the services that the app started, the phone's Wi-Fi follows the app. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 90 seconds of wall time; the closing assertTrue turns a
        // timeout into a test failure instead of a quiet return.
        for (long end = System.currentTimeMillis() + 90000; !condition.call() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Robolectric records started services instead of running them, so each queued intent
            // is handed on here; without this loop OnboardingService and later LifxService
            // commands would never run.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(OnboardingService.class.getName())) {
                    // One OnboardingService instance is created and then reused, so every later
                    // start intent reaches the same service.
                    if (onboarding == null) onboarding = Robolectric.buildService(OnboardingService.class, i).create();
                    onboarding.withIntent(i).startCommand(0, 1);
                } else {
                    service.withIntent(i).startCommand(0, 1);
                }
            }
            // Applies the network the app has asked the phone to join; once the bulb reports it
            // has joined, the phone loses the access point's network.
            phone.follow();
            if (ap.joined()) phone.lose(ap.ssid);
            // Advances the main looper by the same 20 ms so posted UI work and delayed messages
            // run between checks.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.call());
    }

    private View page() {
        // The pager's current item selects the fragment; null comes back while the adapter has no
        // fragment or its view is not yet inflated.
        android.app.Fragment page = activity.fragmentAdapter.getFragment(activity.pager.getCurrentItem());
        return page == null ? null : page.getView();
    }

    /**
     * Returns non-null only once the current page is of the given type and has a view, so it works
     * as a waitFor condition while pages change.
     */
    private <T> T pageIs(Class<T> type) {
        android.app.Fragment page = activity.fragmentAdapter.getFragment(activity.pager.getCurrentItem());
        return type.isInstance(page) && page.getView() != null ? type.cast(page) : null;
    }

    @Test
    public void aTurnOfThePhoneWhileTheLightConnectsStillLeadsToItsNetworks() throws Exception {
        // At least two entries are needed because the click below picks position 1.
        waitFor(() -> ((ListView) page().findViewById(android.R.id.list)).getAdapter().getCount() > 1);
        ((ListView) page().findViewById(android.R.id.list)).performItemClick(null, 1, 0);

        // Rotation recreates OnboardingActivity, so the field is replaced; page() and pageIs read
        // through it.
        activity = AppHost.turn(screen);
        waitFor(() -> pageIs(ConnectWifiFragment.class) != null);
        assertTrue(((ListView) page().findViewById(android.R.id.list)).getAdapter().getCount() > 0);
    }

    @Test
    public void joinsTheFreshLightToTheHomeNetworkThenNamesAndRegistersIt() throws Exception {
        waitFor(() -> ((ListView) page().findViewById(android.R.id.list)).getAdapter().getCount() > 1);
        ListView bulbList = page().findViewById(android.R.id.list);
        bulbList.performItemClick(null, 1, 0);

        waitFor(() -> pageIs(ConnectWifiFragment.class) != null);
        ListView networks = page().findViewById(android.R.id.list);
        networks.performItemClick(null, 1, 0);
        // The password dialog is the DialogFragment tagged "wifi".
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("wifi") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("wifi")).getDialog();
        // OK with an empty password must give the enter-password toast and leave the dialog
        // showing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.onboard_wifi_enter_password, HOME), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.password)).setText(KEY);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> pageIs(CustomiseFragment.class) != null);
        // The password the bulb's station received must equal KEY exactly.
        assertEquals(KEY, ap.bulb.station.getPassword());
        View form = page();
        // the account has no location yet: the form asks for a new location's and group's names
        assertEquals(View.VISIBLE, form.findViewById(R.id.location).getVisibility());
        ((EditText) form.findViewById(R.id.name)).setText("Porch");
        ((EditText) form.findViewById(R.id.location)).setText("Cottage");
        ((EditText) form.findViewById(R.id.group)).setText("Outside");
        // After Done, the test waits for the activity to finish and only then checks the bulb's
        // label, group and location and the account.
        form.findViewById(R.id.btn_done).performClick();

        waitFor(activity::isFinishing);
        assertEquals("Porch", ap.bulb.label);
        assertEquals("Outside", ap.bulb.group.getLabel());
        assertEquals("Cottage", ap.bulb.location.getLabel());
        // Registration is checked on the cloud side by the fresh bulb's serial.
        assertTrue(cloud.account(email).devices.containsKey("d073d5000006"));
    }
}
