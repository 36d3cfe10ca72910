package com.qualeno.core.cloud;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.command.RegisterLightCommand;
import com.qualeno.core.entity.command.UnregisterLightCommand;
import com.qualeno.core.entity.command.UpdatePowerStateCommand;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.transport.rx.UdpTransport;
import com.google.gson.Gson;
import com.qualeno.core.util.ByteUtil;
import com.qualeno.core.util.KelvinConfig;
import com.qualeno.core.util.WhitesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import stubs.bulb.StandInBulb;
import stubs.bulb.StandInBulbs;
import stubs.cloud.CloudStandIn;

import static com.qualeno.core.cloud.StandInCloud.eventually;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A stand-in bulb found on the LAN is claimed for the signed-in account and removed again, and a
 * claimed bulb is switched through the cloud's broker while the Client's LAN is off.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDevicesTest {
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final Scheduler scheduler = Schedulers.from(thread);
    private StandInBulbs bulbs;
    private StandInBulb bulb;
    private CloudStandIn.Account account;
    private Client client;
    private Light light;

    @Before
    public void findBulbOnLan() throws Exception {
        CloudStandIn cloud = StandInCloud.cloud();
        // The app loads the kelvin profiles at start (Whites.loadTemperatureLabels); none are needed here.
        WhitesUtil.INSTANCE.setProfileToKelvinSupportRange(new Gson().fromJson("{}", KelvinConfig.class));
        bulbs = StandInBulbs.start(0, StandInBulbs.standard(1));
        bulb = bulbs.bulbs().get(0);
        cloud.relayTo(new InetSocketAddress(InetAddress.getLoopbackAddress(), bulbs.getPort()));
        UdpTransport.setBroadcastAddress(InetAddress.getLoopbackAddress());
        UdpTransport.setDestinationPort(bulbs.getPort());

        client = new Client(new StandInCloud(), () -> { }, scheduler);
        String email = "owner" + System.nanoTime() + "@example.com";
        client.getAuthenticationManager().signUp(email, "secret", true, false).await();
        client.getAuthenticationManager().authenticate(email, "secret").await();
        account = cloud.account(email);

        client.setLANEnabled(true);
        client.setNetworkEnabled(true);
        LUID id = LUID.createDeviceLUIDWithDefaultSiteID(bulb.serial);
        eventually(() -> client.getLight(id) != null);
        light = client.getLight(id);
    }

    @After
    public void stop() {
        client.disconnect();
        thread.shutdownNow();
        bulbs.close();
    }

    private void claim() {
        new RegisterLightCommand(client, light, null, "Home", null, "Living Room", "Desk Lamp", Schedulers.io())
                .createSingle().blockingGet();
    }

    @Test
    public void bulbIsClaimedAndRemoved() {
        claim();

        assertTrue(account.devices.containsKey(bulb.serial));
        assertArrayEquals(ByteUtil.convertHexStringToByteArray(account.deviceTokens.get(bulb.serial)), bulb.wanAuthKey);

        new UnregisterLightCommand(light).create().blockingSubscribe();

        assertFalse(account.devices.containsKey(bulb.serial));
    }

    @Test
    public void powerReachesBulbThroughBrokerWithLanOff() throws Exception {
        claim();
        client.setLANEnabled(false);
        client.setCloudEnabled(true);
        eventually(() -> client.getBrokerConnectionInfo().isConnected());

        new UpdatePowerStateCommand(light, PowerState.OFF).execute();

        eventually(() -> bulb.power == StandInBulb.OFF);
        assertEquals(StandInBulb.OFF, bulb.power);
    }
}
