/*
 * Runs the rescue-mode recovery through the onboarding screen and LifxAndroidOTAService, inside a
 * MainHost with one bulb. The bulb is put in rescue mode and Wi-Fi is joined to its serial. The
 * test then waits for RecoverRescueModeFragment and its start button, clicks the button, and
 * builds the updater service from the intent that click recorded. It waits for the notification
 * and for onboarding to finish. Finally it checks the toast, the bulb's rescue flag, the order of
 * the LIFX_OTA_ broadcasts, that the service stopped itself, and the last notification's text and
 * title.
 */
package com.qualeno.ota;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.qualeno.app.MainHost;
import com.qualeno.app.onboarding.OnboardingActivity;
import com.qualeno.app.onboarding.RecoverRescueModeFragment;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import stubs.Start;
import stubs.bulb.StandInBulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older updater service, started as the rescue-mode screen of the older flow starts it: a
 * light of the account whose update was cut off is heard on its own network, "Recover the light"
 * finalizes it with the v2 updater (the native library's stand-in), and the screen reports it
 * recovered.
 */
@RunWith(RobolectricTestRunner.class)
public class LifxAndroidOTAServiceTest {
    @Test
    public void theOlderFlowRecoversALightInRescueMode() throws Exception {
        // try-with-resources closes the MainHost, with its bulbs, even when an assertion fails.
        try (MainHost host = new MainHost(1, true)) {
            StandInBulb bulb = host.bulbs.bulbs().get(0);
            OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
            // rescue is set before Wi-Fi is joined, so the light is already in rescue mode when
            // onboarding hears it.
            bulb.rescue = true;
            Start.joinWifi(host.app, bulb.serial);
            // Both the fragment type and the button are awaited, since the fragment can be current
            // before its view holding btn_start_ota exists.
            AppHost.waitFor(() -> onboarding.fragmentAdapter.getFragment(onboarding.pager.getCurrentItem()) instanceof RecoverRescueModeFragment
                    && onboarding.findViewById(R.id.btn_start_ota) != null);
            onboarding.findViewById(R.id.btn_start_ota).performClick();

            // The loop drains every recorded service start and keeps the last one aimed at
            // LifxAndroidOTAService.
            Intent start = null;
            for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; )
                if (new ComponentName(host.app, LifxAndroidOTAService.class).equals(i.getComponent())) start = i;
            // Robolectric does not run recorded starts, so the updater is created and started by
            // hand with that intent and start ID 1.
            ServiceController<LifxAndroidOTAService> ota = Robolectric.buildService(LifxAndroidOTAService.class, start).create().startCommand(0, 1);
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            AppHost.waitFor(() -> shadowOf(notifications).getNotification(LifxAndroidOTAService.LIFX_OTA_SERVICE_ID) != null);
            AppHost.waitFor(onboarding::isFinishing);
            assertEquals(host.app.getString(R.string.rescue_mode_bulb_rescued), ShadowToast.getTextOfLatestToast());
            assertFalse(bulb.rescue);
            // Only actions starting with the LIFX_OTA_ prefix are kept, and null actions are
            // skipped, so other broadcasts the app sends do not affect the ordered comparison.
            List<String> sent = shadowOf(host.app).getBroadcastIntents().stream().map(Intent::getAction)
                    .filter(a -> a != null && a.startsWith("com.qualeno.ota.LIFX_OTA_")).collect(Collectors.toList());
            assertEquals(List.of(LifxAndroidOTAService.LIFX_OTA_START, LifxAndroidOTAService.LIFX_OTA_LIGHT_UPGRADE,
                    LifxAndroidOTAService.LIFX_OTA_FINISH, LifxAndroidOTAService.LIFX_OTA_SHUT_DOWN), sent);
            // The service stopped itself, rather than being stopped by the test.
            assertTrue(shadowOf(ota.get()).isStoppedBySelf());
            // the notification, titled with the app's name, follows the stages to the last one
            assertEquals(host.app.getResources().getQuantityString(R.plurals.updating_notification_content, 1, 1, 1, host.app.getString(R.string.updating_notification_complete)),
                    shadowOf(notifications).getNotification(LifxAndroidOTAService.LIFX_OTA_SERVICE_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals("Lights", shadowOf(notifications).getNotification(LifxAndroidOTAService.LIFX_OTA_SERVICE_ID).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
    }
}
