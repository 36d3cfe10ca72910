package com.qualeno.app;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.qualeno.core.Client;
import com.qualeno.core.cloud.CloudServices;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Device;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BiConsumer;

import stubs.bulb.StandInBulb;
import stubs.bulb.StandInBulbs;
import stubs.cloud.CloudStandIn;

/**
 * The program's start for the tests of the screens that MainActivity reaches: stand-in bulbs
 * (Desk Lamp, Hall Light, Shelf Strip, Wall Tiles, as many as asked), a signed-in account that owns
 * them, what's new already seen, LifxService bound, and MainActivity launched until its grid shows.
 */
public final class MainHost implements AutoCloseable {
    public final StandInBulbs bulbs;
    public final Application app;
    public final CloudStandIn.Account account;
    public final ServiceController<LifxService> service;
    public final ActivityController<MainActivity> main;

    public MainHost(int bulbCount) throws Exception {
        this(bulbCount, false);
    }

    /** claimed: the bulbs also name the account as their owner, so they show in their location and groups. */
    public MainHost(int bulbCount, boolean claimed) throws Exception {
        this(bulbCount, claimed, null);
    }

    /** As above, MainActivity launched with the intent launch (null: as the launcher opens it). */
    public MainHost(int bulbCount, boolean claimed, Intent launch) throws Exception {
        this(bulbCount, (standard, account) -> {
            if (claimed) for (StandInBulb bulb : standard) bulb.owner = new Device.StateOwner(new LUID(account.uuid).toBytes(), "", 1);
        }, launch);
    }

    /** As above, with the stand-in bulbs changed by setUp (given the account) before the app first sees them. */
    public MainHost(int bulbCount, BiConsumer<StandInBulb[], CloudStandIn.Account> setUp) throws Exception {
        this(bulbCount, setUp, null);
    }

    private MainHost(int bulbCount, BiConsumer<StandInBulb[], CloudStandIn.Account> setUp, Intent launch) throws Exception {
        String email = "main" + System.nanoTime() + "@example.com";
        new CloudServices(new AndroidCloudConfiguration(RuntimeEnvironment.getApplication(), AppHost.cloud().endpoint(), AppHost.cloud().brokerHost(), AppHost.cloud().brokerPort()), () -> { })
                .getAuthenticationManager().signUp(email, "secret", true, false).await();
        account = AppHost.cloud().account(email);
        StandInBulb[] standard = StandInBulbs.standard(bulbCount);
        setUp.accept(standard, account);
        bulbs = StandInBulbs.start(0, standard);
        app = AppHost.setUp(bulbs);
        AppHost.cloud().relayTo(new InetSocketAddress(InetAddress.getLoopbackAddress(), bulbs.getPort()));
        synchronized (account) {
            for (StandInBulb bulb : bulbs.bulbs()) account.devices.put(bulb.serial, 0L);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("whatsNewLastDisplay", app.getString(com.qualeno.lifx.R.string.last_whats_new_version)).commit();
        service = AppHost.startService(new Intent(app, LifxService.class).putExtra(LifxService.EXTRA_ACTION_DISCOVERY, true));
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        AppHost.waitFor(() -> client().getAllLights().size() == bulbCount
                && main.get().getSupportFragmentManager().findFragmentByTag("grid_fragment") != null);
    }

    public Client client() {
        return service.get().getClient();
    }

    @Override
    public void close() {
        main.pause().stop().destroy();
        service.destroy();
        bulbs.close();
    }
}
