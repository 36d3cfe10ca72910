/*
 * Tests FavouriteWidgetSmall and FavouriteWidgetConfigureActivity under Robolectric. They bind
 * widget id 7, send the broadcasts a home screen or the system would send, and read back the views
 * the shadow AppWidgetManager holds for that id. A static set of two bulbs is started once, and
 * the cloud relays to its port, so commands the app sends through the cloud reach those bulbs.
 * Each test signs up a fresh account that owns some of the bulbs and one scene. configure chains
 * account, addWidget and the user's picks. shown, texts and tap read and press the widget's drawn
 * cells.
 */
package com.qualeno.app.widget;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeno.core.auth.DefaultConfigurationStore;
import com.qualeno.core.cloud.CloudServices;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.AppHost;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import stubs.bulb.StandInBulb;
import stubs.bulb.StandInBulbs;
import stubs.cloud.CloudStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The favourites widget against the cloud stand-in's HTTP API and two stand-in bulbs ("Desk Lamp"
 * and "Hall Light"), each job started as the home screen delivers it: the widget bound with its
 * size, its configure activity, the broadcasts of its taps, of unlocking and of booting. The
 * widget's state is static, as in the app's process, so the tests run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WidgetTest {
    /**
     * The widget id each test binds; its settings are read back from the preferences named
     * "widget-" plus this id.
     */
    private static final int WIDGET = 7;
    /**
     * The scene's id, used both as the key in the account's scene map and inside its JSON.
     */
    private static final String SCENE = "5c3a2b1e-0000-4000-8000-000000000001";
    /**
     * Static, so one bulb set and one relay serve every test in the class; the first signIn
     * creates them.
     */
    private static StandInBulbs bulbs;
    private Application app;
    private AppWidgetManager widgets;

    @Before
    public void signIn() throws Exception {
        // Only the first test starts the bulbs and points the cloud's relay at their port.
        if (bulbs == null) {
            bulbs = StandInBulbs.start(0, StandInBulbs.standard(2));
            AppHost.cloud().relayTo(new InetSocketAddress(InetAddress.getLoopbackAddress(), bulbs.getPort()));
        }
        // The app is set up again before every test, with the same bulbs.
        app = AppHost.setUp(bulbs);
        widgets = AppWidgetManager.getInstance(app);
        // Directs the app's HTTP API calls to the cloud's endpoint.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DefaultConfigurationStore.Companion.getHttpAPIEndpointKey(), AppHost.cloud().endpoint()).commit();
    }

    /** Signs in to a new account holding the given bulbs and the scene "Evening" (Desk Lamp blue). */
    private void account(StandInBulb... owned) throws Exception {
        // A fresh email each call, since the cloud keeps accounts from earlier tests.
        String email = "widget" + System.nanoTime() + "@example.com";
        new CloudServices(new AndroidCloudConfiguration(app, AppHost.cloud().endpoint(), AppHost.cloud().brokerHost(), AppHost.cloud().brokerPort()), () -> { })
                .getAuthenticationManager().signUp(email, "secret", true, false).await();
        CloudStandIn.Account account = AppHost.cloud().account(email);
        // Changes to the account's maps are made while holding the account's lock.
        synchronized (account) {
            for (StandInBulb bulb : owned) account.devices.put(bulb.serial, 0L);
            // The scene sets serial d073d5000001 on, at brightness 0.5, hue 240, saturation 1 and
            // 3500 K. The tap test checks the lamp against hue 240 and brightness 0.5.
            account.scenes.put(SCENE, (JsonObject) new JsonParser().parse("{\"uuid\":\"" + SCENE + "\",\"name\":\"Evening\",\"devices\":["
                    + "{\"serial_number\":\"d073d5000001\",\"power\":\"on\",\"brightness\":0.5,\"color\":{\"hue\":240,\"saturation\":1,\"kelvin\":3500}}]}"));
        }
    }

    /** The home screen adds a widget of 3 x 2 cells, enables its provider and opens its configure activity. */
    private FavouriteWidgetConfigureActivity addWidget() {
        ComponentName provider = new ComponentName(app, FavouriteWidgetSmall.class);
        Bundle size = new Bundle();
        // The size options are passed at bind time so the provider sees a 250 by 110 minimum.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        widgets.bindAppWidgetIdIfAllowed(WIDGET, provider, size);
        // The enabled broadcast is sent by hand to the provider, as a home screen would for its
        // first widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        // The configure intent carries EXTRA_APPWIDGET_ID so the activity knows which widget it
        // sets up.
        return Robolectric.buildActivity(FavouriteWidgetConfigureActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(app, FavouriteWidgetConfigureActivity.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET)).setup().get();
    }

    /** Configures the widget with both lights and the scene, as the user ticks them and taps OK. */
    private void configure() throws Exception {
        account(bulbs.bulbs().toArray(new StandInBulb[0]));
        FavouriteWidgetConfigureActivity activity = addWidget();
        ListView list = activity.findViewById(com.qualeno.app.R.id.widget_list_view);
        // The list fills from cloud answers, so both the last light and the scene must be present
        // before any click.
        AppHost.waitFor(() -> position(list, "Hall Light") >= 0 && position(list, "Evening") >= 0);
        for (String name : new String[]{"Desk Lamp", "Hall Light", "Evening"}) {
            int at = position(list, name);
            // performItemClick gets the child at the adapter position minus the first visible
            // position, which getChildAt indexes by.
            list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), at, 0);
        }
        activity.findViewById(com.qualeno.app.R.id.okconfig).performClick();
        // OK finishes the activity at once, but the widget is redrawn later, hence the wait for
        // "Evening".
        assertTrue(activity.isFinishing());
        AppHost.waitFor(() -> shown().contains("Evening"));
    }

    /**
     * Returns the adapter position of the FavouriteItem with exactly that name, or -1; items of
     * other types are skipped.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FavouriteItem && ((FavouriteItem) item).getName().equals(name)) return i;
        }
        return -1;
    }

    /** The texts that the widget shows. */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        // The shadow holds the view drawn for the widget id; while it is null, the result is an
        // empty list.
        View view = shadowOf(widgets).getViewFor(WIDGET);
        if (view != null) texts(view, texts);
        return texts;
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        // Walks the tree depth-first, so texts come in layout order; the first test relies on that
        // order.
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), texts);
    }

    /** Taps the icon of the widget's cell that shows name. */
    private void tap(String name) {
        // Each cell pairs a label in textView1 with an icon in imageView. The click goes to the
        // icon, and every cell whose label matches is tapped.
        ViewGroup grid = shadowOf(widgets).getViewFor(WIDGET).findViewById(com.qualeno.app.R.id.widget_grid_layout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(com.qualeno.app.R.id.textView1)).getText().toString().equals(name)) {
                cell.findViewById(com.qualeno.app.R.id.imageView).performClick();
            }
        }
    }

    @Test
    public void configuringTwoLightsAndASceneShowsThemOnTheWidget() throws Exception {
        configure();
        assertEquals(List.of("Desk Lamp", "Hall Light", "Evening"), shown());
        // The saved light id set holds two entries for the two lights picked.
        assertEquals(2, app.getSharedPreferences("widget-" + WIDGET, 0).getStringSet(FavouriteWidgetConfigureActivity.lightIdsKey, null).size());
    }

    @Test
    public void tappingALightTogglesItsPowerAndTappingTheSceneActivatesIt() throws Exception {
        configure();
        StandInBulb lamp = bulbs.bulb("Desk Lamp");
        // The lamp is switched on first so the check below shows that tapping Hall Light left it
        // alone.
        lamp.power = StandInBulb.ON;
        tap("Hall Light");
        AppHost.waitFor(() -> bulbs.bulb("Hall Light").power == StandInBulb.OFF);
        assertEquals(StandInBulb.ON, lamp.power);

        // Switched off so the scene's effect on power can be seen.
        lamp.power = StandInBulb.OFF;
        tap("Evening");
        // getScaledHue is a fraction of the circle, so times 360 gives degrees to compare with the
        // scene's 240.
        AppHost.waitFor(() -> lamp.power == StandInBulb.ON && Math.abs(lamp.color.getScaledHue() * 360 - 240) < 1);
        assertEquals(0.5f, lamp.color.getScaledBrightness(), 0.01f);
    }

    @Test
    public void unlockingAndBootingRefreshTheWidget() throws Exception {
        configure();
        StandInBulb hall = bulbs.bulb("Hall Light");
        // Relabelled on the bulb itself; the widget shows the new name only once a refresh fetches
        // it.
        hall.label = "Porch Light";
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppHost.waitFor(() -> shown().contains("Porch Light"));
        hall.label = "Hall Light";

        // after boot the widget is drawn from the answers saved before; the new label waits for a refresh
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver shows this toast, which serves as the signal that it ran.
        AppHost.waitFor(() -> "BOOTUP!".equals(ShadowToast.getTextOfLatestToast()));
        // An update for widget 7 sent as the system does; the redraw must include the label and
        // the scene.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, FavouriteWidgetSmall.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET}));
        AppHost.waitFor(() -> shown().contains("Porch Light") && shown().contains("Evening"));
    }

    @Test
    public void unlockingWhileOfflineLeavesTheNextUnlockFreeToRefresh() throws Exception {
        configure();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the first unlock happens offline; the saved NetworkInfo is
        // restored right after.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Idled so the offline unlock is fully handled before the network returns.
        shadowOf(getMainLooper()).idle();
        shadowOf(connectivity).setActiveNetworkInfo(network);

        StandInBulb hall = bulbs.bulb("Hall Light");
        hall.label = "Porch Light";
        // This unlock, online again, must still refresh and pick up the new label.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppHost.waitFor(() -> shown().contains("Porch Light"));
        // Restored because later tests share the same bulbs.
        hall.label = "Hall Light";
    }

    @Test
    public void withNoLightsTheNoDataDialogShows() throws Exception {
        // No bulbs in the account, though account() still adds the scene.
        account();
        FavouriteWidgetConfigureActivity activity = addWidget();
        AppHost.waitFor(() -> activity.getFragmentManager().findFragmentByTag("widget_no_data") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("widget_no_data");
        assertTrue(dialog.getDialog().isShowing());
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
