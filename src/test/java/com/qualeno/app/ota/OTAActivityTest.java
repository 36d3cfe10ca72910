/*
 * Follows one update from offer to result. After UpdateHost starts, the light is not old until
 * refreshFirmwareCapabilities loads the host's manifest. OTAActivity is then opened, and the
 * update service it started is created by hand from the recorded intent, since Robolectric does
 * not run started services. The test watches progress notification 23652, the light's firmware
 * build and minor version, and the activity's list row. It ends when the row reads success and the
 * progress notification is gone.
 */
package com.qualeno.app.ota;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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

import static com.qualeno.app.ota.UpdateHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A stand-in bulb on firmware 3.70 is offered 3.80 and OTAActivity updates it over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class OTAActivityTest {
    private UpdateHost host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void anOldBulbIsOfferedTheUpdateAndOTAActivityUpdatesItOverHttp() throws Exception {
        host = new UpdateHost();
        host.start();
        // Before the refresh the light does not count as old, so the later change comes from the
        // manifest.
        assertFalse(LatestFirmwareBuild.testIfFirmwareIsOld(host.light));
        FirmwareManifest.refreshFirmwareCapabilities(host.app);
        waitFor(30, () -> LatestFirmwareBuild.testIfFirmwareIsOld(host.light));

        ActivityController<OTAActivity> activity = host.openOTAActivity();
        // Takes the intent OTAActivity used to start the update service and runs it as the first
        // command.
        Robolectric.buildService(LifxOTAService.class, host.nextStartedService(LifxOTAService.class)).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(30, () -> shadowOf(notifications).getNotification(23652) != null);
        Notification progress = shadowOf(notifications).getNotification(23652);
        // The progress notification starts indeterminate, with Cancel as its first action.
        assertTrue(progress.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals("Cancel", progress.actions[0].title.toString());

        // The light's reported build timestamp must reach the host's build, and the bulb's own
        // stored build must match it too.
        waitFor(60, () -> host.light.getHostFirmwareVersion().getBuildTimestamp() == host.firmware.build);
        assertEquals(host.firmware.build, host.bulb.hostFirmware.getBuild());
        assertEquals(80, host.light.getHostFirmwareVersion().getMinor());
        waitFor(60, () -> !LatestFirmwareBuild.testIfFirmwareIsOld(host.light));
        ListView list = activity.get().findViewById(com.qualeno.app.R.id.updatingLightsList);
        // The list shows one row, whose status label ends as Update successful.
        waitFor(60, () -> list.getChildCount() == 1 && "Update successful".equals(
                ((TextView) list.getChildAt(0).findViewById(com.qualeno.app.R.id.status_label)).getText().toString()));
        // the progress notification gives way to the result
        assertEquals(null, shadowOf(notifications).getNotification(23652));
    }
}
