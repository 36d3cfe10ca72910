package com.qualeno.app.edit;

import android.content.Intent;
import android.widget.ListView;

import com.qualeno.app.MainHost;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Device;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.bulb.StandInBulb;

import static org.junit.Assert.assertEquals;

/** Vacation mode on the stand-in bulbs of the location: lights picked in the list, then Start and Stop. */
@RunWith(RobolectricTestRunner.class)
public class VacationActivityTest {

    /** The same colour, but for the last unit that the app's float colours may lose. */
    private static boolean near(LightDevice.Hsbk a, LightDevice.Hsbk b) {
        // Hue, saturation and brightness may each be off by one unit (65534 against 65535 passes),
        // but kelvin must match exactly.
        return Math.abs(a.getHue() - b.getHue()) <= 1 && Math.abs(a.getSaturation() - b.getSaturation()) <= 1
                && Math.abs(a.getBrightness() - b.getBrightness()) <= 1 && a.getKelvin() == b.getKelvin();
    }

    @Test
    public void startsOnTheSelectedLightsAndStopRestoresThem() throws Exception {
        // off and dark: switching it on first lifts its brightness, so the power-on is the middle one of the light's messages
        LightDevice.Hsbk red = new LightDevice.Hsbk(0, 65535, 0, 3500);
        try (MainHost host = new MainHost(2, (bulbs, account) -> {
            // Each bulb's owner is set to the account's id, so the app treats both bulbs as
            // belonging to this account.
            for (StandInBulb bulb : bulbs) bulb.owner = new Device.StateOwner(new LUID(account.uuid).toBytes(), "", 1);
            bulbs[0].power = StandInBulb.OFF;
            bulbs[0].color = red;
        })) {
            StandInBulb lamp = host.bulbs.bulbs().get(0), hall = host.bulbs.bulbs().get(1);
            // Captured before Start, so that after Stop the hall bulb can be compared with its
            // original colour.
            LightDevice.Hsbk hallColour = hall.color;
            ActivityController<VacationActivity> vacation = Robolectric.buildActivity(VacationActivity.class,
                    new Intent(host.app, VacationActivity.class).putExtra(VacationActivity.EXTRA_LOCATION, new LUID(StandInBulb.id("Home")).toString())).setup();
            ListView list = vacation.get().getListView();
            // the two headers, a group row and its two lights, the footer
            AppHost.waitFor(() -> list.getCount() == 6);
            // the lights found on the LAN, where their messages go one after another through the rate limit
            AppHost.waitFor(() -> host.client().getAllLights().stream().allMatch(l -> l.getReachability().isReachableViaLAN()));

            // Start with no light picked only asks for one
            vacation.get().findViewById(R.id.btn_vacation_enable).performClick();
            assertEquals(host.app.getString(R.string.vacation_no_lights), ShadowToast.getTextOfLatestToast());

            // Only this one row is clicked, yet both bulbs are awaited to change below, so picking
            // this row covers both lights.
            list.performItemClick(null, 1, list.getItemIdAtPosition(1));
            vacation.get().findViewById(R.id.btn_vacation_enable).performClick();
            // The lamp must be powered on as full-brightness white (saturation 0), and the hall
            // bulb at full brightness and 3500 K.
            AppHost.waitFor(() -> lamp.power == StandInBulb.ON && lamp.color.getBrightness() == 65535 && lamp.color.getSaturation() == 0
                    && hall.color.getBrightness() == 65535 && hall.color.getKelvin() == 3500);

            vacation.get().findViewById(R.id.btn_vacation_disable).performClick();
            // Stop must switch the lamp back off and restore its red, and must return the hall
            // bulb to the colour captured before Start.
            AppHost.waitFor(() -> lamp.power == StandInBulb.OFF && near(lamp.color, red) && near(hall.color, hallColour));
            // The activity is torn down inside the try, so it is gone before the host closes.
            vacation.pause().stop().destroy();
        }
    }
}
