/*
 * Starts an update the same way OTAActivityTest does, waits for the notification to reach the
 * light-restart step, then presses its Cancel. Robolectric records the service start that the
 * action's intent asks for instead of running it, so the test hands that intent to the same
 * controller as a second command. It then checks that the notification is gone, the service
 * stopped itself and the row reads Canceled. After a pause it checks that no notification has come
 * back.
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
import org.robolectric.android.controller.ServiceController;

import static com.qualeno.app.ota.UpdateHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update notification shows each step, and its Cancel stops the update service. */
@RunWith(RobolectricTestRunner.class)
public class OTACancelTest {
    private UpdateHost host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void theNotificationShowsProgressAndCancelStopsTheUpdate() throws Exception {
        host = new UpdateHost();
        host.start();
        FirmwareManifest.refreshFirmwareCapabilities(host.app);
        waitFor(30, () -> LatestFirmwareBuild.testIfFirmwareIsOld(host.light));
        ActivityController<OTAActivity> activity = host.openOTAActivity();
        ServiceController<LifxOTAService> ota = Robolectric.buildService(LifxOTAService.class, host.nextStartedService(LifxOTAService.class)).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(60, () -> {
            Notification n = shadowOf(notifications).getNotification(23652);
            return n != null && "Waiting for the light to restart".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        // Cancel: Android starts the service with the notification's intent
        shadowOf(notifications).getNotification(23652).actions[0].actionIntent.send();
        // Start id 2, because this is the second command to the running service.
        ota.withIntent(host.nextStartedService(LifxOTAService.class)).startCommand(0, 2);

        // Cancel must remove the progress notification within 10 seconds.
        waitFor(10, () -> shadowOf(notifications).getNotification(23652) == null);
        assertTrue(shadowOf(ota.get()).isStoppedBySelf());
        ListView list = activity.get().findViewById(com.qualeno.app.R.id.updatingLightsList);
        assertEquals("Canceled", ((TextView) list.getChildAt(0).findViewById(com.qualeno.app.R.id.status_label)).getText().toString());
        // nothing of the update runs on
        Thread.sleep(2000);
        waitFor(1, () -> true);
        assertNull(shadowOf(notifications).getNotification(23652));
    }
}
