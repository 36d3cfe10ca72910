/*
 * Sets up once, in the first @Before: the kelvin profiles, one bulb from StandInBulbs, the cloud
 * relaying to it, UdpTransport aimed at loopback, and a Client signed in to a fresh account, all
 * kept in static fields. The claim helper registers a Light for that account and blocks until it
 * is done. test1 registers and unregisters, checking the account's devices and that the stored
 * token matches the bulb's wanAuthKey. test2 registers again, turns LAN off and cloud on, and
 * waits until the light is reachable only through the broker before switching it off.
 */
package com.qualeno.core.cloud;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.Reachability;
import com.qualeno.core.entity.command.RegisterLightCommand;
import com.qualeno.core.entity.command.UnregisterLightCommand;
import com.qualeno.core.entity.command.UpdatePowerStateCommand;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.transport.rx.UdpTransport;
import com.google.gson.Gson;
import com.qualeno.core.util.ByteUtil;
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
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import io.reactivex.schedulers.Schedulers;
import stubs.bulb.StandInBulb;
import stubs.bulb.StandInBulbs;
import stubs.cloud.CloudStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A stand-in bulb found on the LAN is claimed for the signed-in account and removed again, and a
 * claimed bulb is switched through the cloud's broker while the Client's LAN is off. One Client,
 * as LifxService keeps one, finds the bulb once, before the first test (the client polls a new
 * light for some 20 s); the tests run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudDevicesTest {
    private static StandInBulbs bulbs;
    private static StandInBulb bulb;
    private static CloudStandIn.Account account;
    private static Client client;

    @Before
    public void findBulbOnLan() throws Exception {
        // JUnit makes a new instance per test, so the static client guards the one-time setup.
        if (client != null) return;
        CloudStandIn cloud = StandInCloud.cloud();
        // The app loads the kelvin profiles at start (Whites.loadTemperatureLabels)
        String range = "[{\"label\":\"warm\",\"value\":2500,\"color\":\"#ffa000\"},{\"label\":\"cool\",\"value\":9000,\"color\":\"#d0e0ff\"}]";
        // Two profiles, each with a warm and a cool entry.
        WhitesUtil.INSTANCE.setProfileToKelvinSupportRange(new Gson().fromJson(
                "{\"DEFAULT\":" + range + ",\"FULL_SPECTRUM\":" + range + "}", KelvinConfig.class));
        bulbs = StandInBulbs.start(0, StandInBulbs.standard(1));
        bulb = bulbs.bulbs().get(0);
        // The relay is set before the Client exists, so broker commands reach this bulb's port.
        cloud.relayTo(new InetSocketAddress(InetAddress.getLoopbackAddress(), bulbs.getPort()));
        UdpTransport.setBroadcastAddress(InetAddress.getLoopbackAddress());
        UdpTransport.setDestinationPort(bulbs.getPort());

        client = new Client(new StandInCloud(), () -> { }, Schedulers.single());
        // nanoTime gives each run an address not used before.
        String email = "owner" + System.nanoTime() + "@example.com";
        client.getAuthenticationManager().signUp(email, "secret", true, false).await();
        // Signed in before LAN discovery starts, so the claim below has an account to register to.
        client.getAuthenticationManager().authenticate(email, "secret").await();
        // The live account object; the tests read its maps after each command.
        account = cloud.account(email);

        client.setLANEnabled(true);
        client.setNetworkEnabled(true);
        await("the bulb found on the LAN", () -> light() != null);
    }

    @AfterClass
    public static void stop() {
        if (client != null) client.disconnect();
        if (bulbs != null) bulbs.close();
    }

    /** The light once the client knows it fully (the client's storage holds only complete ones). */
    private static Light light() {
        return client.getLight(LUID.createDeviceLUIDWithDefaultSiteID(bulb.serial));
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    private static void claim(Light light) {
        // blockingGet waits for the registration to succeed and throws if it fails.
        new RegisterLightCommand(client, light, null, "Home", null, "Living Room", "Desk Lamp", Schedulers.io())
                .createSingle().blockingGet();
    }

    @Test
    public void test1BulbIsClaimedAndRemoved() {
        Light light = light();
        claim(light);

        assertTrue(account.devices.containsKey(bulb.serial));
        // The hex token stored for the serial must decode to the bytes the bulb holds as
        // wanAuthKey, so both sides got the same key.
        assertArrayEquals(ByteUtil.convertHexStringToByteArray(account.deviceTokens.get(bulb.serial)), bulb.wanAuthKey);

        new UnregisterLightCommand(light).create().blockingSubscribe();

        // Unregistering removes the serial from the account's devices.
        assertFalse(account.devices.containsKey(bulb.serial));
    }

    @Test
    public void test2PowerReachesBulbThroughBrokerWithLanOff() throws Exception {
        // the light removed by the first test comes back with the next LAN discovery
        await("the bulb back on the LAN", () -> light() != null);
        Light light = light();
        claim(light);
        // LAN off and cloud on, so the power change can only travel through the broker.
        client.setLANEnabled(false);
        client.setCloudEnabled(true);
        // the client drops the LAN address some 10 s after the last LAN answer
        await("the light reachable through the broker only", () -> client.getBrokerConnectionInfo().isConnected()
                && light.getReachability().equals(new Reachability(false, true, false)));

        // execute() does not block; the await below waits for the bulb itself.
        new UpdatePowerStateCommand(light, PowerState.OFF).execute();

        await("the bulb switched off", () -> bulb.power == StandInBulb.OFF);
        assertEquals(StandInBulb.OFF, bulb.power);
    }
}
