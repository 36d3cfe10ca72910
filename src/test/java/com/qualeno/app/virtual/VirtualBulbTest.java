/*
 * Starts a VirtualBulbHost server on loopback, points VirtualBulbService at it through preferences
 * and runs LifxService. It then follows the welcome screen's virtual-bulb button by hand: the
 * recorded activity intent is built into VirtualBulbActivity, and the service intent that the
 * activity queued is built into VirtualBulbService. Once ControlScreen shows, it picks the light
 * that VirtualBulbService recognises, switches it off, and waits for the host's bulb to report
 * power 0. The try-with-resources closes the host even when an assertion fails.
 */
package com.qualeno.app.virtual;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.qualeno.app.controller.ControlScreen;
import com.qualeno.app.onboarding.WelcomeActivity;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.command.UpdatePowerStateCommand;
import com.qualeno.core.model.PowerState;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.bulb.VirtualBulbHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The welcome screen's virtual light, through the virtual bulb server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VirtualBulbTest {
    @Test
    public void theVirtualLightJoinsOpensInTheControlScreenAndObeys() throws Exception {
        try (VirtualBulbHost host = new VirtualBulbHost()) {
            // Null where other tests pass their StandInBulbs, so the only light comes from
            // VirtualBulbHost.
            Application app = AppHost.setUp(null);
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(VirtualBulbService.HOST_KEY, "127.0.0.1").putInt(VirtualBulbService.PORT_KEY, host.getPort()).commit();
            ServiceController<LifxService> lifx = AppHost.startService(new Intent(app, LifxService.class));

            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            welcome.findViewById(R.id.btn_virtual_bulb).performClick();
            // Robolectric records started activities instead of launching them, so the test builds
            // the next one itself from the same intent.
            Intent started = shadowOf(welcome).getNextStartedActivity();
            assertEquals(VirtualBulbActivity.class.getName(), started.getComponent().getClassName());
            ActivityController<VirtualBulbActivity> screen = Robolectric.buildActivity(VirtualBulbActivity.class, started).setup();
            Intent service;
            // Started services are queued in order; the loop drops earlier ones until it reaches
            // VirtualBulbService's intent.
            do service = shadowOf(app).getNextStartedService();
            while (!VirtualBulbService.class.getName().equals(service.getComponent().getClassName()));
            ServiceController<VirtualBulbService> virtual = Robolectric.buildService(VirtualBulbService.class, service).create();

            AppHost.waitFor(() -> screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ControlScreen);
            Light light = null;
            // Keeps the last light that the companion marks as virtual.
            for (Light l : lifx.get().getClient().getAllLights()) if (VirtualBulbService.Companion.isVirtualBulb(l)) light = l;
            new UpdatePowerStateCommand(light, PowerState.OFF).execute();
            AppHost.waitFor(() -> host.bulb.power == 0);

            // Tears down in reverse: first the virtual service, then the activity through its
            // lifecycle, then LifxService.
            virtual.destroy();
            screen.pause().stop().destroy();
            lifx.destroy();
        }
    }
}
