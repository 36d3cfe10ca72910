package com.qualeno.ota;

import android.app.Application;
import android.content.Intent;

import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import stubs.bulb.StandInBulbs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older updater service, started as the rescue-mode screen starts it: it waits for the client,
 * then loads the v2 updater. Its native library is not on this host, so it stops itself without
 * starting an update.
 */
@RunWith(RobolectricTestRunner.class)
public class LifxAndroidOTAServiceTest {
    private StandInBulbs bulbs;
    private ServiceController<LifxService> lifx;

    @After
    public void tearDown() {
        if (lifx != null) lifx.destroy();
        bulbs.close();
    }

    @Test
    public void withoutItsNativeUpdaterTheServiceStopsItself() throws Exception {
        bulbs = StandInBulbs.start(0, StandInBulbs.standard(1));
        Application app = AppHost.setUp(bulbs);
        lifx = AppHost.startService(new Intent(app, LifxService.class));
        ServiceController<LifxAndroidOTAService> ota = Robolectric.buildService(LifxAndroidOTAService.class,
                new Intent(app, LifxAndroidOTAService.class)
                        .putExtra(LifxAndroidOTAService.LIFX_OTA_UPDATE_MODE, LifxAndroidOTAService.UpdateMode.FINALIZE)
                        .putExtra(LifxAndroidOTAService.LIFX_OTA_UPDATER, LifxAndroidOTAService.OTAUpdater.V2)
                        .putStringArrayListExtra(LifxAndroidOTAService.LIFX_OTA_TARGETS, new ArrayList<>(List.of("d073d5000001"))))
                .create().startCommand(0, 1);
        // the notification creator that the manifest names
        assertNotNull(ota.get()._notificationCreator);

        AppHost.waitFor(() -> ota.get()._client != null && shadowOf(ota.get()).isStoppedBySelf());
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> LifxAndroidOTAService.LIFX_OTA_START.equals(i.getAction())));
    }
}
