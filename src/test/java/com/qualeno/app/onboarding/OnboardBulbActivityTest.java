package com.qualeno.app.onboarding;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.qualeno.core.Client;
import com.qualeno.core.auth.CloudAuthenticationManager;
import com.qualeno.core.cloud.CloudServices;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Wifi;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubs.bulb.FreshBulbAccessPoint;
import stubs.bulb.StandInBulb;
import stubs.bulb.StandInBulbs;
import stubs.cloud.CloudStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a light as the program starts it (OnboardBulbActivity with the extras that MainActivity
 * gives it): the phone leaves the home network for the fresh light's, sends it the home network's
 * name and password over TLS, returns home, finds the light there and registers it to the account.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardBulbActivityTest {
    private static final String HOME = "Home Wi-Fi", KEY = "correct horse";

    private StandInBulbs bulbs;
    private FreshBulbAccessPoint ap;
    private PhoneWifi phone;
    private ServiceController<LifxService> service;
    private Application app;
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AppHost.cloud();
        bulbs = StandInBulbs.start(0, StandInBulbs.standard(1));
        // network tells the access point which secured home network, and which key, to expect from
        // the app.
        ap = new FreshBulbAccessPoint(bulbs, new StandInBulb(StandInBulb.Kind.COLOUR, "d073d5000005", "", "Living Room"), FreshBulbAccessPoint.DEFAULT_PORT)
                .network(HOME, Wifi.Security.WPA2_MIXED_PSK, KEY);
        app = AppHost.setUp(bulbs);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ReactiveOnboardingProcessor.DEVICE_ADDRESS_KEY, "127.0.0.1").commit();
        phone = new PhoneWifi(app)
                .network(HOME, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", KEY)
                .network(ap.ssid, ap.bssid, "[ESS]", "");
        phone.join(HOME);
    }

    private void startService() {
        service = AppHost.startService(new Intent(app, LifxService.class).putExtra(LifxService.EXTRA_ACTION_DISCOVERY, true));
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        ap.close();
        bulbs.close();
    }

    /**
     * onHomeNetwork goes into the 2.4 GHz extra; the location extras are added only when a
     * location is given.
     */
    private OnboardBulbActivity start(boolean onHomeNetwork, String location) {
        Intent intent = new Intent(app, OnboardBulbActivity.class)
                .putExtra("onboard_ssid", ap.ssid)
                .putExtra("onboard_bssid", ap.bssid)
                .putExtra("onboard_current_wifi_2_4_ghz", onHomeNetwork);
        if (location != null) intent.putExtra("active_location", location).putExtra("active_location_name", "Home");
        return Robolectric.buildActivity(OnboardBulbActivity.class, intent).setup().get();
    }

    /** Runs the main looper, the phone's Wi-Fi following the app, until the condition holds. */
    private void waitFor(long seconds, Callable<Boolean> condition) throws Exception {
        // Each round idles 20 ms of looper time and sleeps 20 ms; the assert after the loop makes
        // a timeout fail the test.
        for (long end = System.currentTimeMillis() + seconds * 1000; !condition.call() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            phone.follow();
            // Once the bulb has taken the credentials, the phone loses the access point's network,
            // which sends the app back home.
            if (ap.joined()) phone.lose(ap.ssid);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.call());
    }

    @Test
    public void addsTheFreshLightToTheHomeNetworkAndTheAccount() throws Exception {
        CloudAuthenticationManager auth = new CloudServices(new AndroidCloudConfiguration(app, cloud.endpoint(), cloud.brokerHost(), cloud.brokerPort()), () -> { })
                .getAuthenticationManager();
        // a second run in this process (surefire's rerun) finds the account made: its owner signs in
        if (auth.signUp("grace@example.com", "hopper", true, false).await().getError() != null)
            assertNull(auth.authenticate("grace@example.com", "hopper").await().getError());
        startService();
        Client client = service.get().getClient();
        // the dashboard offers Add in the light's location once the light has reported it
        AppHost.waitFor(() -> client.getAllLights().size() == 1 && !client.getAllLights().iterator().next().getLocationId().equals(LUID.DEFAULT_LOCATION_ID));
        LUID home = client.getAllLights().iterator().next().getLocationId();

        OnboardBulbActivity activity = start(true, home.toString());
        EditText password = activity.findViewById(R.id.password);
        password.setText(KEY);
        activity.findViewById(R.id.connect).performClick();

        // as long as the app itself waits: up to 30 s for the credentials' answer and 120 s for the light on the home network
        waitFor(180, activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent().getStringExtra("location_id"));
        assertEquals(KEY, ap.bulb.station.getPassword());
        // The cloud account must list the fresh bulb's serial, showing it was registered.
        assertTrue(cloud.account("grace@example.com").devices.containsKey("d073d5000005"));
        assertFalse(Arrays.equals(new byte[16], ap.bulb.owner.getOwner()));
    }

    @Test
    public void refusesToStartWithoutANetworkOrWithoutThePasswordOfASecuredOne() throws Exception {
        startService();
        OnboardBulbActivity activity = start(false, null);
        // Without the home network flag, Connect only shows the no-network toast.
        activity.findViewById(R.id.connect).performClick();
        assertEquals(app.getString(R.string.no_network_selected), ShadowToast.getTextOfLatestToast());

        activity = start(true, null);
        ((EditText) activity.findViewById(R.id.password)).setText("");
        activity.findViewById(R.id.connect).performClick();
        assertEquals(app.getString(R.string.network_requires_password), ShadowToast.getTextOfLatestToast());
        assertFalse(ap.joined());
    }
}
