package stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeno.core.cloud.CloudServices;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.structle.Device;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.LifxService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubs.bulb.StandInBulb;
import stubs.bulb.StandInBulbs;
import stubs.cloud.CloudStandIn;
import stubs.firmware.FirmwareHost;
import stubs.bulb.VirtualBulbHost;
import stubs.store.StoreBackend;
import stubs.stripe.StripeStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the program's start, with Robolectric as the host: starts the stand-in bulbs,
 * cloud, firmware host, store backend and billing (Stripe) and virtual bulb server of stubs/hosts,
 * points the app's settings at them, launches an activity as Android
 * would (start.activity, the launcher by default, with start.extras as key=value pairs), runs its
 * looper for start.seconds, prints each visible view (class, id name, text) and writes a
 * screenshot to target/start-ACTIVITY.png. The host's part also covers Wi-Fi (connected), GPS (on) and the
 * services: LifxService is created on the first bind and given the start commands the app sends;
 * each other service that the app starts is created once and given its first start command.
 * Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        try (StandInBulbs bulbs = StandInBulbs.start(StandInBulbs.standard(Integer.getInteger("start.bulbs", 2)));
             CloudStandIn cloud = startCloud();
             FirmwareHost firmware = new FirmwareHost(StandInBulb.VENDOR, StandInBulb.COLOUR_PRODUCT, (3 << 16) | 80, StandInBulb.FIRMWARE_BUILD + 1);
             StripeStandIn billing = new StripeStandIn();
             StoreBackend store = new StoreBackend(billing);
             VirtualBulbHost virtual = new VirtualBulbHost()) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("cloud_endpoint", cloud.endpoint())
                    .putString("virtual_bulb_host", "127.0.0.1")
                    .putInt("virtual_bulb_port", virtual.getPort())
                    .putString("broker_host", cloud.brokerHost())
                    .putInt("broker_port", cloud.brokerPort())
                    .putString("lan_broadcast_address", "127.0.0.1")
                    .putInt("lan_port", bulbs.getPort())
                    .putString("gravatar_endpoint", cloud.endpoint())
                    .putString("firmware_manifest_url", firmware.manifestUrl())
                    .putString("ota_server_address", "127.0.0.1")
                    .putString("remote_config_url", firmware.configUrl())
                    .putString("store_backend_url", store.url())
                    .putString("stripe_api_base", billing.apiBase())
                    .commit();

            Application app = RuntimeEnvironment.getApplication();
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // with its DHCP lease (the diagnostics report shows it)
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
            // a GPS receiver, switched on (the phone's position: stubs.location.PlayServicesLocation)
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            if (Boolean.getBoolean("start.signed_in"))
                new CloudServices(new AndroidCloudConfiguration(app, cloud.endpoint(), cloud.brokerHost(), cloud.brokerPort()), () -> { })
                        .getAuthenticationManager().signUp("start@example.com", "stand-in", true, false).await();
            if (Boolean.getBoolean("start.owned")) {
                // the bulbs as set up on that account earlier: they name it as their owner
                CloudStandIn.Account account = cloud.account("start@example.com");
                for (StandInBulb bulb : bulbs.bulbs()) {
                    bulb.owner = new Device.StateOwner(new LUID(account.uuid).toBytes(), "", 1);
                    synchronized (account) {
                        account.devices.put(bulb.serial, 0L);
                    }
                }
            }

            // The app's bound service, created as Android would on its first bind
            ServiceController<LifxService> service = Robolectric.buildService(LifxService.class).create();
            // onBind is called here once, with an intent that names no component, whereas Android
            // hands onBind the intent that the app bound with.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LifxService.class),
                    new ComponentName(app, LifxService.class), service.get().onBind(new Intent()));
            // owned bulbs: the launcher has started the service with discovery on and found them before the screen opens
            if (Boolean.getBoolean("start.owned"))
                service.withIntent(new Intent(app, LifxService.class).putExtra(LifxService.EXTRA_ACTION_DISCOVERY, true)).startCommand(0, 1);
            for (long end = System.currentTimeMillis() + 30000; Boolean.getBoolean("start.owned")
                    && service.get().getClient().getAllLights().size() < bulbs.bulbs().size() && System.currentTimeMillis() < end; )
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            // start.rescue: the first light's update was cut off; it is in rescue mode and the phone is on its network
            StandInBulb rescue = Boolean.getBoolean("start.rescue") ? bulbs.bulbs().get(0) : null;
            if (rescue != null) {
                rescue.rescue = true;
                joinWifi(app, rescue.serial);
            }

            String name = System.getProperty("start.activity", "com.qualeno.app.MainActivity");
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (String pair : System.getProperty("start.extras", "").split(",")) {
                int equals = pair.indexOf('=');
                if (equals > 0) intent.putExtra(pair.substring(0, equals), pair.substring(equals + 1));
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();

            Map<String, ServiceController<? extends Service>> services = new HashMap<>();
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 25);
            while (System.currentTimeMillis() < end) {
                // Services that the app starts get their start command, as Android would give it
                for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                    String serviceName = started.getComponent().getClassName();
                    // The bound LifxService gets every start command, but each with start id 1,
                    // whereas Android gives each start command of a service a new, higher start
                    // id.
                    if (LifxService.class.getName().equals(serviceName)) service.withIntent(started).startCommand(0, 1);
                    else if (!services.containsKey(serviceName)) {
                        try {
                            ServiceController<? extends Service> other = Robolectric.buildService(Class.forName(serviceName).asSubclass(Service.class), started).create().startCommand(0, 1);
                            services.put(serviceName, other);
                            // binds to it reach it from now on
                            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(started.getComponent()),
                                    started.getComponent(), other.get().onBind(started));
                        } catch (RuntimeException e) {
                            System.out.println("service " + serviceName + " did not start here: " + e);
                        }
                    }
                }
                // The activity that the screen started last is shown in its place, as Android would
                // (the host hands the most recent first; those started before it stay behind it)
                Intent next = shadowOf(activity).getNextStartedActivity();
                while (shadowOf(activity).getNextStartedActivity() != null) { }
                // The screen being replaced is left as it was, not paused or stopped as Android
                // would do, and intent flags such as clearing the task are not applied.
                if (next != null && next.getComponent() != null)
                    activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // a light that works again leaves its own network: the phone returns to the home network
                if (rescue != null && !rescue.rescue) {
                    joinWifi(app, null);
                    rescue = null;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }

            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getName());
            print(root, "");
            screenshot(root, new File("target/start-" + activity.getClass().getSimpleName() + ".png"));
        }
    }

    private static CloudStandIn startCloud() throws Exception {
        CloudStandIn.setUpHost();
        return new CloudStandIn(0);
    }

    /** The phone joins the access point of the light with this serial, or with null the home network, as Android reports it. */
    public static void joinWifi(Context app, String lightSerial) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (lightSerial != null) shadowOf(info).setBSSID(lightSerial.replaceAll("(..)(?!$)", "$1:"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static void screenshot(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
