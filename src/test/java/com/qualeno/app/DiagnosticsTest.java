package com.qualeno.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualeno.app.diagnostics.ProfilingService;
import com.qualeno.core.Client;
import com.qualeno.core.cloud.CloudServices;
import com.qualeno.core.entity.DeviceCapabilities;
import com.qualeno.core.entity.ManifestCapability;
import com.qualeno.core.entity.ManifestProduct;
import com.qualeno.core.entity.ManifestVendor;
import com.qualeno.core.structle.Device;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.bulb.StandInBulb;
import stubs.bulb.StandInBulbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Diagnostics, profiling and the factory test against a stand-in bulb and the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBulbs bulbs;
    private ServiceController<LifxService> service;

    @After
    public void tearDown() {
        // vendors is static and only the factory test sets it; nulling it keeps that test's
        // infrared product out of later tests.
        DeviceCapabilities.vendors = null;
        if (service != null) service.destroy();
        if (bulbs != null) bulbs.close();
    }

    private Client startLifxService(StandInBulb bulb) throws Exception {
        bulbs = StandInBulbs.start(0, bulb);
        AppHost.setUp(bulbs);
        service = AppHost.startService(new Intent(app, LifxService.class).putExtra(LifxService.EXTRA_ACTION_DISCOVERY, true));
        Client client = service.get().getClient();
        AppHost.waitFor(() -> client.getAllLights().size() == 1);
        return client;
    }

    /** DiagnosticsActivity's report: the view under its filter field. */
    private static TextView report(DiagnosticsActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Walks content, then its first child, then that child's first child, then the third child
        // of that; reordering the layout breaks this lookup.
        return (TextView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(2);
    }

    @Test
    public void diagnosticsShowsClientTransportAndBrokerAndPreparesTheEmail() throws Exception {
        StandInBulb bulb = StandInBulbs.standard(1)[0];
        // The user is signed up and the sign-up awaited before the service starts, so the report
        // has the email checked below.
        new CloudServices(new AndroidCloudConfiguration(app, AppHost.cloud().endpoint(), AppHost.cloud().brokerHost(), AppHost.cloud().brokerPort()), () -> { })
                .getAuthenticationManager().signUp("grace@example.com", "hopper", true, false).await();
        Client client = startLifxService(bulb);
        // The report below must show the broker connected, so the test waits for that before
        // opening the screen.
        AppHost.waitFor(() -> client.getBrokerConnectionInfo().isConnected());

        DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class, new Intent(app, DiagnosticsActivity.class)).setup().get();
        TextView report = report(activity);
        // The text Buffered Log: marks a filled-in report, so the checks below run on the whole
        // text; each assert carries that text as its message.
        AppHost.waitFor(() -> report.getText().toString().contains("Buffered Log:"));
        String text = report.getText().toString();
        assertTrue(text, text.contains("Client: \n"));
        assertTrue(text, text.contains("Connection to Broker: true"));
        assertTrue(text, text.contains("User email: grace@example.com"));
        assertTrue(text, text.contains("Serial: " + client.getAllLights().iterator().next().getId().getSerialNumber()));
        assertTrue(text, text.contains("LAN Reachability: true"));

        // A long click on the report starts the email; performLongClick returns true only when a
        // listener handled it.
        assertTrue(report.performLongClick());
        // The chooser may start later than the click, so the test polls before taking it.
        AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is served by the app's own content provider, and its last path segment
        // names the report file in the external cache.
        assertEquals(app.getString(R.string.content_provider), attachment.getAuthority());
        File file = new File(app.getExternalCacheDir(), attachment.getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Connection to Broker: true"));
    }

    @Test
    public void profilingProbesTheBulbsAndItsResultsOpenDiagnostics() throws Exception {
        StandInBulb bulb = StandInBulbs.standard(1)[0];
        // LifxService has pointed the LAN at the stand-in (lan_broadcast_address, lan_port)
        startLifxService(bulb);
        // The results' back stack names MainActivity, the parent of DiagnosticsActivity, which is not in the manifest yet
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, "com.qualeno.app.MainActivity"));

        Robolectric.buildService(ProfilingService.class,
                new Intent(app, ProfilingService.class).setData(Uri.parse("profiling://run?duration=4"))).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> results = new ArrayList<>();
        // Polls every notification until one titled Profiling results ready appears; results may
        // gather duplicates, and only the first is used.
        AppHost.waitFor(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications())
                if ("Profiling results ready".equals(n.extras.getString(Notification.EXTRA_TITLE))) results.add(n);
            return !results.isEmpty();
        });
        // The notification opens a stack of intents. The last one starts the screen on top and
        // carries the results under the service's result key.
        Intent[] stack = shadowOf(results.get(0).contentIntent).getSavedIntents();
        Intent open = stack[stack.length - 1];
        String result = open.getStringExtra(ProfilingService.Companion.getResultKey());
        assertTrue(result, result.contains("result " + bulb.serial));
        // The result must name the bulb's serial and report a received count above zero: a line
        // reading received: 12 passes, received: 0 fails.
        Matcher received = Pattern.compile("\nreceived: (\\d+)").matcher(result);
        assertTrue(result, received.find() && Integer.parseInt(received.group(1)) > 0);

        // Opening the screen with that same intent must show the profiling result in its report.
        DiagnosticsActivity activity = Robolectric.buildActivity(DiagnosticsActivity.class, open).setup().get();
        AppHost.waitFor(() -> report(activity).getText().toString().contains("result " + bulb.serial));
    }

    @Test
    public void factoryTestSetsRawColourAndInfraredOnTheBulb() throws Exception {
        StandInBulb bulb = StandInBulbs.standard(1)[0];
        // an infrared product, known as the firmware manifest makes it known
        bulb.version = new Device.StateVersion(StandInBulb.VENDOR, 29, 0);
        List<ManifestCapability> caps = new ArrayList<>();
        for (String cap : new String[] {"FEATURE_LIGHT_COLORS", "FEATURE_LIGHT_TUNABLE_WHITES", "FEATURE_LIGHT_VARIABLE_BRIGHTNESS", "FEATURE_V2_GROUPING", "FEATURE_INFRARED"})
            caps.add(new ManifestCapability(cap, null, "2.0", null, null, DeviceCapabilities.SupportType.AND));
        DeviceCapabilities.vendors = Map.of(StandInBulb.VENDOR, new ManifestVendor("V", Map.of(29L, new ManifestProduct("Infrared", "LCM3", caps, 0f, 1f))));
        Client client = startLifxService(bulb);

        // as the light's settings open it; on a device the first layout (the pages) comes before the binding's callback
        FactoryTestActivity activity = Robolectric.buildActivity(FactoryTestActivity.class, new Intent(app, FactoryTestActivity.class)
                .putExtra("currentEntity", client.getAllLights().iterator().next().getId().toString())).create().start().postCreate(null).visible().resume().get();
        // The light target is set after the activity resumes, so the test waits before moving any
        // slider.
        AppHost.waitFor(() -> activity.getLightTarget() != null);

        ((SeekBar) activity.findViewById(R.id.redSlider)).setProgress(1000);
        ((SeekBar) activity.findViewById(R.id.whiteSlider)).setProgress(2000);
        // Slider progress reaches the bulb unchanged: 1000 on red and 2000 on white show up as
        // those raw values in rgbw.
        AppHost.waitFor(() -> bulb.rgbw != null && bulb.rgbw.getRed() == 1000 && bulb.rgbw.getWhite() == 2000);

        ((SeekBar) activity.findViewById(R.id.infraredSlider)).setProgress(30000);
        // The infrared slider's 30000 likewise reaches the bulb as it is.
        AppHost.waitFor(() -> bulb.infrared == 30000);
    }
}
