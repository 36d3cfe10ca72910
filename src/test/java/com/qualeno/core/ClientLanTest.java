/*
 * Builds one Client into a static field during the first @Before and keeps it for all tests,
 * together with the StandInBulbs server; @AfterClass disconnects and closes both. UdpTransport's
 * broadcast address and port are aimed at the loopback server before the Client exists, and
 * WhitesUtil is given kelvin ranges first. The await helper polls a condition every 50 ms for up
 * to 60 s. test1 checks the discovered state, test2 sends four commands and waits for both the
 * bulb and the Light to agree, and test3 silences a bulb and expects a timeout.
 */
package com.qualeno.core;

import com.google.gson.Gson;
import com.qualeno.core.auth.DefaultConfigurationStore;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.command.SetBrightnessCommand;
import com.qualeno.core.entity.command.UpdateColorCommand;
import com.qualeno.core.entity.command.UpdateNameCommand;
import com.qualeno.core.entity.command.UpdatePowerStateCommand;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.transport.rx.UdpTransport;
import com.qualeno.core.util.KelvinConfig;
import com.qualeno.core.util.WhitesUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.TestSubscriber;
import stubs.bulb.StandInBulb;
import stubs.bulb.StandInBulbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Client as LifxService creates it, LAN on and no user signed in, against two stand-in bulbs on
 * loopback. Discovery runs once, before the first test (the client polls a new light for some 20 s);
 * the tests run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientLanTest {
    private static StandInBulbs bulbs;
    private static Client client;

    @Before
    public void start() throws Exception {
        // JUnit makes a new instance per test, so the static client is what makes this setup run
        // once.
        if (client != null) return;
        bulbs = StandInBulbs.start(0, StandInBulbs.standard(2));
        // Set before the Client exists, so discovery goes to the loopback server's port.
        UdpTransport.setBroadcastAddress(InetAddress.getLoopbackAddress());
        UdpTransport.setDestinationPort(bulbs.getPort());
        // the kelvin ranges that the app loads at start (Whites.loadTemperatureLabels)
        String range = "[{\"value\":2500},{\"value\":9000}]";
        WhitesUtil.INSTANCE.setProfileToKelvinSupportRange(new Gson().fromJson(("{'DEFAULT':R,'FULL_SPECTRUM':R,'DAY_DUSK':R,"
                + "'WHITE_800':R,'WHITE_SINGLE':R}").replace("R", range), KelvinConfig.class));
        // Schedulers.single() gives the client one scheduler thread; the no-op lambda is its
        // second argument.
        client = new Client(new DefaultConfigurationStore("https://127.0.0.1:9/", "127.0.0.1"), () -> { }, Schedulers.single());
        // LAN and network are switched on only after construction, which starts the discovery
        // waited on below.
        client.setLANEnabled(true);
        client.setNetworkEnabled(true);
        for (StandInBulb bulb : bulbs.bulbs()) {
            // A light counts as found only once it is complete and its group and location names
            // match the bulb's, so test1 sees full state.
            await(bulb.label + " discovered", () -> {
                Light l = light(bulb);
                return l != null && l.isComplete() && bulb.group.getLabel().equals(l.getGroupName())
                        && bulb.location.getLabel().equals(l.getLocationName());
            });
        }
    }

    @AfterClass
    public static void stop() {
        if (client != null) client.disconnect();
        if (bulbs != null) bulbs.close();
    }

    private static Light light(StandInBulb bulb) {
        // Lights are keyed by the bulb's serial under the default site id; null until the client
        // knows the light.
        return client.getLight(LUID.createDeviceLUIDWithDefaultSiteID(bulb.serial));
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 50 ms sleep; past 60 s the assertion fails with the
        // given description.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    @Test
    public void test1DiscoversBothBulbsWithTheirState() {
        for (StandInBulb bulb : bulbs.bulbs()) {
            Light light = light(bulb);
            assertEquals(bulb.label, light.getName());
            assertEquals(PowerState.ON, light.getPowerState());
            // Compared approximately, since the colour goes through conversion between the bulb's
            // values and HSBKColor.
            assertTrue(light.getColor().equalsApproximate(new HSBKColor(bulb.color)));
            assertEquals("Home", light.getLocationName());
            assertEquals("Living Room", light.getGroupName());
        }
        // Exactly two lights: nothing else on loopback answered discovery.
        assertEquals(2, client.getAllLights().size());
    }

    @Test
    public void test2CommandsChangeTheBulbAndTheLight() throws Exception {
        StandInBulb bulb = bulbs.bulb("Desk Lamp");
        Light light = light(bulb);

        // blockingSubscribe waits for the command, but the await also needs the Light's own state
        // to catch up.
        new UpdatePowerStateCommand(light, PowerState.OFF).create().blockingSubscribe();
        await("power off", () -> bulb.power == StandInBulb.OFF && light.getPowerState() == PowerState.OFF);

        // Hue 120, saturation 1, brightness 0.5, kelvin 4000.
        HSBKColor green = new HSBKColor(120f, 1f, 0.5f, 4000);
        new UpdateColorCommand(light, green, 0L, false, false).create().blockingSubscribe();
        await("colour", () -> new HSBKColor(bulb.color).equalsApproximate(green) && light.getColor().equalsApproximate(green));

        new SetBrightnessCommand(light, 0.25f).create().blockingSubscribe();
        // Brightness 0.25 must match within 0.01 on the bulb and on the Light.
        await("brightness", () -> Math.abs(new HSBKColor(bulb.color).getBrightness() - 0.25f) < 0.01f
                && Math.abs(light.getColor().getBrightness() - 0.25f) < 0.01f);

        // The rename stays on the shared bulb; test3 uses Hall Light, so it is unaffected.
        new UpdateNameCommand(light, "Reading Lamp").create().blockingSubscribe();
        await("name", () -> "Reading Lamp".equals(bulb.label) && "Reading Lamp".equals(light.getName()));
    }

    @Test
    public void test3CommandToASilentBulbTimesOut() throws Exception {
        StandInBulb bulb = bulbs.bulb("Hall Light");
        // From here the bulb gives no answers.
        bulb.answering = false;

        TestSubscriber<?> result = new UpdateNameCommand(light(bulb), "Gone").create().test();
        // await is true once the subscriber ends within 15 s; the end must be a TimeoutException,
        // and the label must stay unchanged.
        assertTrue(result.await(15, TimeUnit.SECONDS));
        result.assertError(TimeoutException.class);
        assertEquals("Hall Light", bulb.label);
    }
}
