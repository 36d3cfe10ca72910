package com.qualeno.app.ota;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.app.MainHost;
import com.qualeno.app.config.FirmwareManifest;
import com.qualeno.app.list.OTAFailedDialogFragment;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;
import com.qualeno.ota.LifxOTAService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Start;
import stubs.bulb.StandInBulb;
import stubs.firmware.FirmwareHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard's prompt for a light in rescue mode, from MainActivity. A class of its own: the
 * firmware manifest is refreshed once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class RescueModeTest {
    /**
     * A light whose update was cut off is heard on its own network (DirectOTAScanner); the prompt's
     * update opens OTAActivity with it as its HTTP target, which brings it back to working firmware.
     */
    @Test
    public void aLightInRescueModeIsUpdatedFromThePrompt() throws Exception {
        // The offered version packs major 3 into the upper 16 bits and 80 into the lower ones, so
        // (3 << 16) | 80 = 196688. Its build is one past the bulb's, so the manifest holds
        // something newer than what the bulb runs.
        try (FirmwareHost firmware = new FirmwareHost(StandInBulb.VENDOR, StandInBulb.COLOUR_PRODUCT, (3 << 16) | 80, StandInBulb.FIRMWARE_BUILD + 1)) {
            // The settings are written synchronously with commit before the dashboard is built, so
            // they are in place whenever the app first reads them.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(FirmwareManifest.MANIFEST_URL_KEY, firmware.manifestUrl())
                    .putString(LifxService.OTA_SERVER_ADDRESS_KEY, "127.0.0.1").commit();
            // The try-with-resources blocks close in reverse order, so the dashboard host shuts
            // down before the firmware host it downloads from.
            try (MainHost host = new MainHost(1, true)) {
                StandInBulb bulb = host.bulbs.bulbs().get(0);
                Light lamp = (Light) host.client().getAllLights().iterator().next();
                // The flag is set before the phone joins the bulb's network, so the bulb is
                // already in rescue mode there. The test later waits for the flag to clear as the
                // sign that the update finished.
                bulb.rescue = true;
                Start.joinWifi(host.app, bulb.serial);
                // The wait only checks that the prompt fragment exists, so it is looked up again
                // by the same tag to press its positive button.
                AppHost.waitFor(() -> host.main.get().getFragmentManager().findFragmentByTag(OTAFailedDialogFragment.OTA_PROMPT_TAG) != null);
                ((AlertDialog) ((DialogFragment) host.main.get().getFragmentManager().findFragmentByTag(OTAFailedDialogFragment.OTA_PROMPT_TAG)).getDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // There is one slot for the activity start and one for the service start. An array
                // is used because the lambdas need effectively final locals.
                Intent[] started = new Intent[2];
                AppHost.waitFor(() -> {
                    // Drains recorded activity starts until one targets OTAActivity, skipping
                    // other starts. The slot check stops the loop once a match is found, so later
                    // starts are left in place.
                    for (Intent i; started[0] == null && (i = shadowOf(host.main.get()).getNextStartedActivity()) != null; )
                        if (new ComponentName(host.app, OTAActivity.class).equals(i.getComponent())) started[0] = i;
                    return started[0] != null;
                });
                // The activity is built from the recorded intent, so it carries the extras the
                // prompt put in it.
                OTAActivity ota = Robolectric.buildActivity(OTAActivity.class, started[0]).setup().get();
                AppHost.waitFor(() -> {
                    for (Intent i; started[1] == null && (i = shadowOf(host.app).getNextStartedService()) != null; )
                        if (new ComponentName(host.app, LifxOTAService.class).equals(i.getComponent())) started[1] = i;
                    return started[1] != null;
                });
                // The recorded service start is run by hand; without this startCommand the update
                // would never begin.
                Robolectric.buildService(LifxOTAService.class, started[1]).create().startCommand(0, 1);
                // the light is back from its restart: its own network is gone, the phone is home again
                AppHost.waitFor(() -> !bulb.rescue);
                Start.joinWifi(host.app, null);
                ListView list = ota.findViewById(com.qualeno.app.R.id.updatingLightsList);
                AppHost.waitFor(() -> list.getChildCount() == 1 && "Update successful".equals(
                        ((TextView) list.getChildAt(0).findViewById(com.qualeno.app.R.id.status_label)).getText().toString()));
                // After the update, the firmware the light reports must be exactly the build the
                // host offered.
                assertEquals(firmware.build, lamp.getHostFirmwareVersion().getBuildTimestamp());
            }
        }
    }
}
