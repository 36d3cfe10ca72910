/*
 * Serves a firmware file that fails the manifest's CRC32 check and starts the update through
 * OTAActivity, as the other update tests do. It then waits for the row to report that the firmware
 * could not be prepared. Finally it checks that the file was fetched exactly once, that no copy
 * stays under otav2 in the app's files and that the bulb still reports its original build.
 */
package com.qualeno.app.ota;

import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.app.config.FirmwareManifest;
import com.qualeno.ota.LatestFirmwareBuild;
import com.qualeno.ota.LifxOTAService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.bulb.StandInBulb;

import static com.qualeno.app.ota.UpdateHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A firmware file whose CRC32 differs from the manifest's checksum is refused: the bulb keeps its firmware. */
@RunWith(RobolectricTestRunner.class)
public class OTAChecksumTest {
    private UpdateHost host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aFileWithABadChecksumIsRefused() throws Exception {
        host = new UpdateHost();
        // The flag is set before start, so the bad file is served from the first request on.
        host.firmware.badFile = true;
        host.start();
        FirmwareManifest.refreshFirmwareCapabilities(host.app);
        waitFor(30, () -> LatestFirmwareBuild.testIfFirmwareIsOld(host.light));
        ActivityController<OTAActivity> activity = host.openOTAActivity();
        Robolectric.buildService(LifxOTAService.class, host.nextStartedService(LifxOTAService.class)).create().startCommand(0, 1);

        ListView list = activity.get().findViewById(com.qualeno.app.R.id.updatingLightsList);
        waitFor(30, () -> list.getChildCount() == 1 && "Could not prepare the firmware".equals(
                ((TextView) list.getChildAt(0).findViewById(com.qualeno.app.R.id.status_label)).getText().toString()));
        // One fetch only: a file with a bad checksum is not downloaded again.
        assertEquals(1, host.firmware.fileRequests);
        assertFalse(new File(host.app.getFilesDir(), "otav2/LCM3/1_22.bin").exists());
        // The bulb still reports StandInBulb's own build, so no firmware reached it.
        assertEquals(StandInBulb.FIRMWARE_BUILD, host.bulb.hostFirmware.getBuild());
    }
}
