/*
 * Runs a firmware host whose manifest offers the colour product a newer version and build, and
 * points the app's manifest preference at it. It then starts MainHost and waits until its first
 * light counts as old. Pausing and resuming the main activity must then show the dialog tagged
 * "ota prompt dialog". Both hosts close at the end of their try blocks.
 */
package com.qualeno.app.ota;

import android.preference.PreferenceManager;

import com.qualeno.app.MainHost;
import com.qualeno.app.config.FirmwareManifest;
import com.qualeno.core.entity.Light;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.ota.LatestFirmwareBuild;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.bulb.StandInBulb;
import stubs.firmware.FirmwareHost;

/**
 * The dashboard's update prompt, from MainActivity, for a stand-in bulb whose firmware the firmware
 * host's manifest makes old. A class of its own: the manifest is refreshed once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class OTAPromptTest {
    @Test
    public void aLightWithOldFirmwarePromptsTheUpdate() throws Exception {
        // (3 << 16) | 80 puts 3 above the low 16 bits and 80 in them, 196688 in all, and the build
        // is one past the bulb's own, so the offer is newer than what the bulb has.
        try (FirmwareHost firmware = new FirmwareHost(StandInBulb.VENDOR, StandInBulb.COLOUR_PRODUCT, (3 << 16) | 80, StandInBulb.FIRMWARE_BUILD + 1)) {
            // The URL is stored before MainHost starts, so the app reads this host's manifest.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(FirmwareManifest.MANIFEST_URL_KEY, firmware.manifestUrl()).commit();
            try (MainHost host = new MainHost(1, true)) {
                Light lamp = (Light) host.client().getAllLights().iterator().next();
                AppHost.waitFor(() -> LatestFirmwareBuild.testIfFirmwareIsOld(lamp));
                // The pause and resume come after the light has become old, and the wait below
                // needs the prompt dialog to appear after them.
                host.main.pause().resume();
                AppHost.waitFor(() -> host.main.get().getFragmentManager().findFragmentByTag("ota prompt dialog") != null);
            }
        }
    }
}
