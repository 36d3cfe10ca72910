package com.qualeno.app.ota;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.qualeno.app.config.FirmwareManifest;
import com.qualeno.core.Client;
import com.qualeno.core.cloud.CloudServices;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.Closeable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.bulb.StandInBulb;
import stubs.bulb.StandInBulbs;
import stubs.firmware.FirmwareHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the firmware update tests: a stand-in colour bulb on firmware 3.70, the
 * firmware host offering 3.80 for it, the settings that point the app at them (and its firmware
 * server at 127.0.0.1), a signed-in user, LifxService started as MainActivity starts it, and
 * Android's start of the services that the app asks for.
 */
final class UpdateHost implements Closeable {
    final StandInBulb bulb = StandInBulbs.standard(1)[0];
    final StandInBulbs bulbs;
    final FirmwareHost firmware;
    final Application app;
    /**
     * Set only by start(); it stays null until then, which is why close() checks it.
     */
    ServiceController<LifxService> lifx;
    Client client;
    Light light;

    UpdateHost() throws Exception {
        bulbs = StandInBulbs.start(0, bulb);
        // The offer is version (3 << 16) | 80 with a build one past the bulb's, so the bulb is
        // always out of date.
        firmware = new FirmwareHost(StandInBulb.VENDOR, StandInBulb.COLOUR_PRODUCT, (3 << 16) | 80, StandInBulb.FIRMWARE_BUILD + 1);
        app = AppHost.setUp(bulbs);
        // commit writes synchronously, so the settings exist before start() brings up LifxService.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(FirmwareManifest.MANIFEST_URL_KEY, firmware.manifestUrl())
                .putString(LifxService.OTA_SERVER_ADDRESS_KEY, "127.0.0.1").commit();
    }

    /** Signs a user in, starts LifxService and waits until it knows the bulb and its firmware. */
    Light start() throws Exception {
        // await blocks until the sign-up completes, so the user is signed in before the service
        // starts.
        new CloudServices(new AndroidCloudConfiguration(app, AppHost.cloud().endpoint(), AppHost.cloud().brokerHost(), AppHost.cloud().brokerPort()), () -> { })
                .getAuthenticationManager().signUp("grace@example.com", "hopper", true, false).await();
        lifx = AppHost.startService(new Intent(app, LifxService.class).putExtra(LifxService.EXTRA_ACTION_DISCOVERY, true));
        client = lifx.get().getClient();
        // Waits up to 60 seconds. The Wi-Fi firmware version is part of the condition, so callers
        // get a light whose firmware has already been read.
        waitFor(60, () -> !client.getAllLights().isEmpty() && client.getAllLights().iterator().next().getWifiFirmwareVersion() != null);
        // The light is stored for openOTAActivity as well as returned.
        return light = client.getAllLights().iterator().next();
    }

    /** OTAActivity for the light, as the update prompt opens it. */
    ActivityController<OTAActivity> openOTAActivity() {
        // putStringArrayListExtra takes an ArrayList, so the immutable List.of is copied into one.
        ArrayList<String> ids = new ArrayList<>(List.of(light.getId().toString()));
        return Robolectric.buildActivity(OTAActivity.class, new Intent(app, OTAActivity.class).putStringArrayListExtra("lifx_ota_http_targets", ids)).setup();
    }

    /** The next start of the given service that the app asked for. */
    Intent nextStartedService(Class<?> service) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(10, () -> {
            // Pops recorded starts until one matches the given service. Starts of other services
            // that came earlier are consumed.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; )
                if (new ComponentName(app, service).equals(i.getComponent())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    @Override
    public void close() {
        // The service is destroyed first, while the bulbs and firmware host it talks to are still
        // running.
        if (lifx != null) lifx.destroy();
        bulbs.close();
        firmware.close();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most the given seconds. */
    static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        // Each round advances the main looper's clock by 20 ms and also sleeps 20 ms of real time,
        // so both posted work and background threads make progress. The deadline is measured in
        // wall-clock time.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.call() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        // The condition is checked once more, so a timeout fails the test instead of returning
        // silently.
        assertTrue(condition.call());
    }
}
