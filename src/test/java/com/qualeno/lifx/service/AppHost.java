package com.qualeno.lifx.service;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.qualeno.app.util.Gravatar;
import com.qualeno.core.auth.DefaultConfigurationStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.bulb.StandInBulbs;
import stubs.cloud.CloudStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the stand-ins, the settings that point LifxService at them, a
 * connected Wi-Fi, and Android's binding of LifxService.
 */
public final class AppHost {
    private static CloudStandIn cloud;

    public static synchronized CloudStandIn cloud() throws Exception {
        if (cloud == null) {
            CloudStandIn.setUpHost();
            cloud = new CloudStandIn(0);
        }
        return cloud;
    }

    /** Points the app's hosts at the stand-ins (bulbs may be null) and connects Wi-Fi. */
    public static Application setUp(StandInBulbs bulbs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(LifxService.LAN_BROADCAST_ADDRESS_KEY, "127.0.0.1")
                .putInt(LifxService.LAN_PORT_KEY, bulbs == null ? 0 : bulbs.getPort())
                .putString(DefaultConfigurationStore.Companion.getCloudEndpointKey(), cloud().endpoint())
                .putString(DefaultConfigurationStore.Companion.getBrokerHostKey(), cloud().brokerHost())
                .putInt(DefaultConfigurationStore.Companion.getBrokerPortKey(), cloud().brokerPort())
                .putString(Gravatar.ENDPOINT_KEY, cloud().endpoint())
                .commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // with its DHCP lease (the diagnostics report shows it)
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        return app;
    }

    /** Starts LifxService with the intent, as Android would, and binds every bindService to it. */
    public static ServiceController<LifxService> startService(Intent intent) {
        ServiceController<LifxService> service = Robolectric.buildService(LifxService.class, intent).create().startCommand(0, 1);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LifxService.class), service.get().onBind(intent));
        return service;
    }

    /** The phone turned to landscape: Android recreates the activity for the configuration change; gives the new one. */
    public static <T extends Activity> T turn(ActivityController<T> screen) {
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        return screen.configurationChange(turned).visible().get();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 60 s (learning a light takes some 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !condition.call() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(condition.call());
    }
}
