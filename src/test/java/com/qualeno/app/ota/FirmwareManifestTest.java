/*
 * Serves a manifest whose signature fails, refreshes the firmware capabilities and waits for the
 * user tags to be stored. It then checks that the manifest was fetched once and that nothing was
 * left under files/firmware. It also checks that the light gained no HTTP upgrade support and is
 * not seen as old. The test builds host itself, and tearDown closes it.
 */
package com.qualeno.app.ota;

import android.preference.PreferenceManager;

import com.qualeno.app.config.FirmwareManifest;
import com.qualeno.core.entity.DeviceCapabilities;
import com.qualeno.core.tags.UserTags;
import com.qualeno.ota.LatestFirmwareBuild;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.qualeno.app.ota.UpdateHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A firmware manifest whose signature does not hold is refused: the bundled one stays, no update is offered. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareManifestTest {
    private UpdateHost host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aManifestWithABadSignatureIsRefused() throws Exception {
        host = new UpdateHost();
        // The flag is set before start, so it is in place before any request is served.
        host.firmware.badSignature = true;
        host.start();
        FirmwareManifest.refreshFirmwareCapabilities(host.app);
        // the tags are stored last, once the manifest step is over
        waitFor(30, () -> PreferenceManager.getDefaultSharedPreferences(host.app).contains(UserTags.INSTANCE.getUserTagsKey()));

        // The manifest was fetched exactly once, with no retry after the failed signature.
        assertEquals(1, host.firmware.dataRequests);
        File firmware = new File(host.app.getFilesDir(), "firmware");
        // None of the three names is left behind: not the final manifest, not the JSON file, not
        // the temporary one.
        assertFalse(new File(firmware, "manifest").exists());
        assertFalse(new File(firmware, "manifest.json").exists());
        assertFalse(new File(firmware, "manifest.json.tmp").exists());
        assertFalse(host.light.hasSupport(DeviceCapabilities.PROTOCOL_HTTP_UPGRADE));
        assertFalse(LatestFirmwareBuild.testIfFirmwareIsOld(host.light));
    }
}
