/*
 * Runs LifxService against StandInBulbs, which serves two standard bulbs, and the shared
 * CloudStandIn. Each test starts the service through AppHost after setUp has written the
 * preferences. Teardown destroys the service if the test started it, then closes the bulbs. One
 * test checks that discovery finds both bulbs for a signed-in user. The other checks that
 * resetting the preferences and delivering the restart intent removes the stored credentials.
 */
package com.qualeno.lifx.service;

import android.app.Application;
import android.content.Intent;

import com.qualeno.app.LifxApplication;
import com.qualeno.core.Client;
import com.qualeno.core.auth.CloudAuthenticationManager;
import com.qualeno.core.cloud.CloudServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.bulb.StandInBulbs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program's start and the log-out path of LifxService, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LifxServiceTest {
    private StandInBulbs bulbs;
    private Application app;
    private ServiceController<LifxService> service;

    @Before
    public void setUp() throws Exception {
        // The bulbs are started with port 0 passed, and AppHost.setUp reads their port back with
        // getPort for the preferences.
        bulbs = StandInBulbs.start(0, StandInBulbs.standard(2));
        app = AppHost.setUp(bulbs);
    }

    @After
    public void tearDown() {
        // service stays null when a test fails before starting it, so it is destroyed only if set.
        if (service != null) service.destroy();
        bulbs.close();
    }

    @Test
    public void startsWithDiscoveryAndFindsTheBulbs() throws Exception {
        assertTrue(app instanceof LifxApplication);
        // a signed-in user, for whom MainActivity starts the service
        new CloudServices(new AndroidCloudConfiguration(app, AppHost.cloud().endpoint(), AppHost.cloud().brokerHost(), AppHost.cloud().brokerPort()), () -> { })
                .getAuthenticationManager().signUp("alan@example.com", "turing", true, false).await();

        service = AppHost.startService(new Intent(app, LifxService.class).putExtra(LifxService.EXTRA_ACTION_DISCOVERY, true));
        final Client client = service.get().getClient();

        // Two lights, matching the two bulbs from StandInBulbs.standard(2).
        AppHost.waitFor(() -> client.getAllLights().size() == 2);
    }

    @Test
    public void logOutClearsTheStoredCredentials() throws Exception {
        service = AppHost.startService(new Intent(app, LifxService.class));
        CloudAuthenticationManager auth = service.get().getClient().getAuthenticationManager();
        auth.signUp("ada@example.com", "lovelace", true, false).await();
        assertNull(auth.authenticate("ada@example.com", "lovelace").await().getError());
        assertNotNull(AndroidCloudConfiguration.loadCredentials(app));

        // Robolectric records started services instead of running them, so the start that follows
        // the reset is taken from that record and delivered by hand, with start ID 2 after the
        // first start's 1.
        LifxApplication.resetPreferences(app);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        assertNull(AndroidCloudConfiguration.loadCredentials(app));
    }
}
