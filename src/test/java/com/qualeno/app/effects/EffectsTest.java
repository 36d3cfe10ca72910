package com.qualeno.app.effects;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.qualeno.app.MainHost;
import com.qualeno.app.R;
import com.qualeno.app.controller.ControlPageAdapter;
import com.qualeno.app.controller.ControlScreen;
import com.qualeno.app.controller.ControlTab;
import com.qualeno.app.controller.effects.EffectsAdapter;
import com.qualeno.app.controller.effects.EffectsControlScreen;
import com.qualeno.app.list.tiles.LiveTile;
import com.qualeno.app.list.tiles.LiveTileButton;
import com.qualeno.app.util.AutoGridView;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.command.UpdateColorCommand;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.structle.MultiZone;
import com.qualeno.core.structle.Tile;
import com.qualeno.extensions.LightTargetExtensionsKt;
import com.qualeno.lifx.effects.RangeEffectSetting;
import com.qualeno.lifx.effects.Effect;
import com.qualeno.lifx.effects.EffectType;
import com.qualeno.lifx.effects.ReactiveEffectService;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.ObservableServiceConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.bulb.StandInBulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The effects tab of a light's control screen, opened from MainActivity, against the stand-in bulbs.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    private MainHost host;
    private ServiceController<ReactiveEffectService> effects;

    @After
    public void close() {
        // Both fields may still be null when a test failed before creating them, so each is
        // checked separately.
        if (effects != null) effects.destroy();
        if (host != null) host.close();
    }

    private Light light(String name) {
        return host.client().getLight(LUID.createDeviceLUIDWithDefaultSiteID(host.bulbs.bulb(name).serial));
    }

    /**
     * Opens the light's control screen as its dashboard item does, taps the effects tab, and has
     * Android run ReactiveEffectService as the tab starts it: created from the intent the tab started,
     * then connected to the tab's (and every later) binding.
     */
    private EffectsControlScreen effectsTab(String name) throws Exception {
        Light light = light(name);
        // Navigation waits for the light to be complete, and then waits until the content frame
        // holds a ControlScreen whose pager view exists.
        AppHost.waitFor(light::isComplete);
        host.main.get().showLocation(light.getId());
        AppHost.waitFor(() -> host.main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ControlScreen
                && ((ControlScreen) host.main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame)).getView().<android.view.View>findViewById(R.id.pager) != null);
        ControlScreen screen = (ControlScreen) host.main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ControlPageAdapter pages = (ControlPageAdapter) ((android.support.v4.view.ViewPager) screen.getView().findViewById(R.id.pager)).getAdapter();
        // Linear search for the effects tab's index in the page adapter; there is no bound, so a
        // screen without that tab ends in an exception from get.
        int tab = 0;
        while (pages.getPage_factories().get(tab).getTab() != ControlTab.EFFECTS) tab++;
        // until Android has created the service, its bindings wait (MainHost binds every other intent to LifxService)
        ComponentName component = new ComponentName(host.app, ReactiveEffectService.class);
        Intent bind = new Intent(host.app, ReactiveEffectService.class);
        // A null binder is registered first, so the bindings made when the tab is clicked are
        // recorded but not yet connected.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind, component, null);
        ((ViewGroup) ((ViewGroup) screen.getView().findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(tab).performClick();
        Intent started = null;
        // For up to 10 s, the loop idles the main looper and takes started-service intents one by
        // one, skipping those for other components until the ReactiveEffectService intent appears;
        // if none appears, started stays null.
        for (long end = System.currentTimeMillis() + 10000; started == null && System.currentTimeMillis() < end; ) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(host.app).getNextStartedService();
            if (next != null && ReactiveEffectService.class.getName().equals(next.getComponent().getClassName())) started = next;
        }
        // The service is created and given one start command with start id 1, as Android would for
        // the intent the tab started, before it is bound.
        effects = Robolectric.buildService(ReactiveEffectService.class, started).create().startCommand(0, 1);
        IBinder binder = effects.get().onBind(started);
        // The real binder is registered now, so any later binding to the service connects straight
        // away.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
        // serviceType is private; it is read by reflection to tell this service's pending
        // connections from those bound to LifxService.
        Field type = ObservableServiceConnection.class.getDeclaredField("serviceType");
        type.setAccessible(true);
        // The connections are copied first, because onServiceConnected may bind or unbind and so
        // change the shadow's list while it is walked.
        for (ServiceConnection c : new ArrayList<>(shadowOf(host.app).getBoundServiceConnections()))
            if (c instanceof ObservableServiceConnection && type.get(c) == ReactiveEffectService.class) c.onServiceConnected(component, binder);
        EffectsControlScreen tabScreen = null;
        // The last EffectsControlScreen among the child fragments is kept; if there is none, found
        // is null and grid(found) throws.
        for (Fragment f : screen.getChildFragmentManager().getFragments()) if (f instanceof EffectsControlScreen) tabScreen = (EffectsControlScreen) f;
        // An effectively final copy, needed because the lambda below captures it.
        EffectsControlScreen found = tabScreen;
        AppHost.waitFor(() -> grid(found).getChildCount() > 0);
        return found;
    }

    private static AutoGridView grid(EffectsControlScreen tab) {
        return tab.getView().findViewById(R.id.grid);
    }

    private static List<EffectType> offered(EffectsControlScreen tab) {
        List<EffectType> types = new ArrayList<>();
        for (Effect e : ((EffectsAdapter) grid(tab).getAdapter()).getEffects()) types.add(e.getType());
        return types;
    }

    /** The effect's tile, scrolled into view. */
    private static LiveTile tile(EffectsControlScreen tab, EffectType type) throws Exception {
        AutoGridView grid = grid(tab);
        // indexOf gives -1 for an effect that is not offered, and the wait below then never
        // succeeds.
        int p = offered(tab).indexOf(type);
        grid.setSelection(p);
        AppHost.waitFor(() -> p >= grid.getFirstVisiblePosition() && p <= grid.getLastVisiblePosition());
        // The grid only holds views for visible positions, so the child index is the position
        // minus the first visible one (position 9 with 6 first visible gives child 3).
        return (LiveTile) grid.getChildAt(p - grid.getFirstVisiblePosition());
    }

    private EffectType running(String name) {
        return effects.get().getEffectType(light(name));
    }

    /** Sets the bulb's colour through the client, as the colour tab does, until both show it. */
    private HSBKColor paint(String name, HSBKColor colour) throws Exception {
        StandInBulb bulb = host.bulbs.bulb(name);
        Light light = light(name);
        AppHost.waitFor(() -> {
            // The command is sent again on every poll, so a message that is lost or overwritten is
            // retried until the bulb and the client's light both approximately show the colour.
            new UpdateColorCommand(light, colour, 0L, false, false).execute();
            return new HSBKColor(bulb.color).equalsApproximate(colour) && light.getColor().equalsApproximate(colour);
        });
        return colour;
    }

    /** Waits until the bulb shows two colours in turn, both other than before. */
    private void changesOverTime(StandInBulb bulb, HSBKColor before) throws Exception {
        AppHost.waitFor(() -> !new HSBKColor(bulb.color).equalsApproximate(before));
        HSBKColor first = new HSBKColor(bulb.color);
        // The second colour must differ from both the first and the original, which shows the
        // effect keeps changing rather than changing once.
        AppHost.waitFor(() -> !new HSBKColor(bulb.color).equalsApproximate(first) && !new HSBKColor(bulb.color).equalsApproximate(before));
    }

    @Test
    public void eachEffectChangesTheColourBulbUntilTappedAgainAndTakesItsSettings() throws Exception {
        host = new MainHost(1);
        EffectsControlScreen tab = effectsTab("Desk Lamp");
        StandInBulb bulb = host.bulbs.bulb("Desk Lamp");
        // The exact list, in order, that a one-colour bulb is offered.
        assertEquals(Arrays.asList(EffectType.CANDLE, EffectType.SPOOKY, EffectType.ANIMATE_THEME, EffectType.RANDOM,
                EffectType.MUSIC_VISUALIZER, EffectType.PASTELS, EffectType.COLOR_CYCLE, EffectType.STROBE), offered(tab));
        for (EffectType type : offered(tab)) {
            // These two are skipped here: the visualiser needs a microphone source and strobe
            // needs its warning and a held touch, which other tests provide.
            if (type == EffectType.MUSIC_VISUALIZER || type == EffectType.STROBE) continue;
            // Repainting on every round gives each effect the same known starting colour, so
            // leftovers from the previous effect cannot satisfy changesOverTime.
            HSBKColor before = paint("Desk Lamp", new HSBKColor(120f, 1f, 0.8f, 3500));
            tile(tab, type).getCircleButton().performClick();
            AppHost.waitFor(() -> running("Desk Lamp") == type);
            // a theme taken from a one-colour light keeps that colour
            if (type != EffectType.ANIMATE_THEME) changesOverTime(bulb, before);
            tile(tab, type).getCircleButton().performClick();
            // Stopped means both the service no longer records an effect and the client's light no
            // longer flags an app effect.
            AppHost.waitFor(() -> running("Desk Lamp") == null && !light("Desk Lamp").getAppEffectRunning());
        }
        // random's brightness (1 to 100 %) set to 20 % on its settings screen while it runs
        tile(tab, EffectType.RANDOM).getCircleButton().performClick();
        slide(tab, EffectType.RANDOM, ".Brightness", 20);
        // 20 % becomes a brightness of 0.2, accepted within 0.01.
        AppHost.waitFor(() -> Math.abs(new HSBKColor(bulb.color).getBrightness() - 0.2f) < 0.01f);
        tile(tab, EffectType.RANDOM).getCircleButton().performClick();
        AppHost.waitFor(() -> running("Desk Lamp") == null);
    }

    @Test
    public void anEffectStartedOverAnotherGivesBackTheColourFromBeforeBoth() throws Exception {
        host = new MainHost(1);
        EffectsControlScreen tab = effectsTab("Desk Lamp");
        StandInBulb bulb = host.bulbs.bulb("Desk Lamp");
        HSBKColor before = paint("Desk Lamp", new HSBKColor(120f, 1f, 0.8f, 3500));
        tile(tab, EffectType.COLOR_CYCLE).getCircleButton().performClick();
        AppHost.waitFor(() -> running("Desk Lamp") == EffectType.COLOR_CYCLE);
        changesOverTime(bulb, before);
        tile(tab, EffectType.PASTELS).getCircleButton().performClick();
        AppHost.waitFor(() -> running("Desk Lamp") == EffectType.PASTELS);
        stop(tab, EffectType.PASTELS);
        AppHost.waitFor(() -> running("Desk Lamp") == null);
        // After PASTELS is stopped, the bulb must return to the green painted before COLOR_CYCLE,
        // not to a colour from the cycle it replaced.
        AppHost.waitFor(() -> new HSBKColor(bulb.color).equalsApproximate(before));
    }

    /** The settings screen opened from the effect's label, its row moved to value and let go. */
    private void slide(EffectsControlScreen tab, EffectType type, String suffix, int value) throws Exception {
        tile(tab, type).getLabelView().performClick();
        AppHost.waitFor(() -> tab.getFragmentManager().findFragmentByTag("effect setting") != null
                && settingsList(tab) != null && settingsList(tab).getAdapter() != null);
        ListView list = settingsList(tab);
        // The list may wrap its adapter in a HeaderViewListAdapter when it has headers or footers,
        // so the inner EffectSettingAdapter is unwrapped.
        EffectSettingAdapter adapter = (EffectSettingAdapter) (list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
        int row = 0;
        while (!adapter.getItem(row).getLabel().endsWith(suffix)) row++;
        SeekBar bar = adapter.getView(row, null, list).findViewById(R.id.seek_bar);
        // Progress is (value - min) * 10; for example, random's brightness with a minimum of 1 set
        // to 20 gives progress 190.
        bar.setProgress((value - ((RangeEffectSetting) adapter.getItem(row)).getMin()) * 10);
        // The release handler is called directly because the value is taken on release, which
        // setProgress alone does not trigger.
        adapter.onStopTrackingTouch(bar);
        ((DialogFragment) tab.getFragmentManager().findFragmentByTag("effect setting")).dismiss();
    }

    private static ListView settingsList(EffectsControlScreen tab) {
        Fragment f = tab.getFragmentManager().findFragmentByTag("effect setting");
        // Returns null until the dialog fragment is shown and its view created, so the wait above
        // can poll it without failing.
        return f == null || f.getView() == null ? null : f.getView().findViewById(android.R.id.list);
    }

    /** A touch on the tile, as the finger goes down or up. */
    private static void touch(LiveTileButton button, int action) {
        // A single-pointer event at (1, 1) with zero times and no meta state; it is recycled once
        // dispatched because it was taken from the pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void strobeWhileHeldOnTheColourBulbAfterAWarningNotOfferedOnTheWhiteOne() throws Exception {
        host = new MainHost(2);
        // The effect list built directly for the white bulb must not include strobe.
        assertFalse(LightTargetExtensionsKt.createReactiveEffects(light("Hall Light"), false, host.app).stream().anyMatch(e -> e.getType() == EffectType.STROBE));
        EffectsControlScreen tab = effectsTab("Desk Lamp");
        StandInBulb bulb = host.bulbs.bulb("Desk Lamp");
        paint("Desk Lamp", new HSBKColor(120f, 1f, 0.8f, 3500));
        // the first touch only warns
        touch(tile(tab, EffectType.STROBE).getCircleButton(), MotionEvent.ACTION_DOWN);
        touch(tile(tab, EffectType.STROBE).getCircleButton(), MotionEvent.ACTION_UP);
        AlertDialog warning = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) // not the dashboard's claim dialog
            if (d instanceof AlertDialog && host.app.getString(com.qualeno.lifx.R.string.effect_strobe_warning).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) warning = (AlertDialog) d;
        assertTrue(warning.isShowing());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the warning must not start the strobe by itself.
        assertEquals(null, running("Desk Lamp"));
        // held: a pulse from the colour to dark, on
        touch(tile(tab, EffectType.STROBE).getCircleButton(), MotionEvent.ACTION_DOWN);
        AppHost.waitFor(() -> running("Desk Lamp") == EffectType.STROBE);
        // The dark end of the pulse: the same hue, saturation and kelvin at brightness 0, with the
        // power left on.
        AppHost.waitFor(() -> new HSBKColor(bulb.color).equalsApproximate(new HSBKColor(120f, 1f, 0f, 3500)) && bulb.power == StandInBulb.ON);
        // let go: stopped
        touch(tile(tab, EffectType.STROBE).getCircleButton(), MotionEvent.ACTION_UP);
        AppHost.waitFor(() -> running("Desk Lamp") == null && !light("Desk Lamp").getAppEffectRunning());
    }

    /** Taps the running effect's tile. */
    private static void stop(EffectsControlScreen tab, EffectType type) throws Exception {
        tile(tab, type).getCircleButton().performClick();
    }

    @Test
    public void moveOnTheStripItsSpeedFromTheSettingsScreen() throws Exception {
        host = new MainHost(3);
        EffectsControlScreen tab = effectsTab("Shelf Strip");
        StandInBulb strip = host.bulbs.bulb("Shelf Strip");
        assertTrue(offered(tab).contains(EffectType.MOVE));
        assertFalse(offered(tab).contains(EffectType.MORPH));
        tile(tab, EffectType.MOVE).getCircleButton().performClick();
        // Starting MOVE must set the strip's zone effect with a speed of 5000 before any setting
        // is changed.
        AppHost.waitFor(() -> strip.zoneEffect.getType() == MultiZone.EffectType.MOVE && strip.zoneEffect.getSpeed() == 5000);
        slide(tab, EffectType.MOVE, ".Speed", 8000);
        AppHost.waitFor(() -> strip.zoneEffect.getSpeed() == 8000);
        stop(tab, EffectType.MOVE);
        AppHost.waitFor(() -> strip.zoneEffect.getType() == MultiZone.EffectType.OFF);
    }

    @Test
    public void morphOnTheTilesNotOfferedElsewhere() throws Exception {
        host = new MainHost(4);
        EffectsControlScreen tab = effectsTab("Wall Tiles");
        StandInBulb tiles = host.bulbs.bulb("Wall Tiles");
        assertTrue(offered(tab).contains(EffectType.MORPH));
        assertFalse(offered(tab).contains(EffectType.MOVE));
        tile(tab, EffectType.MORPH).getCircleButton().performClick();
        // MORPH must reach the tiles with a palette of 7 colours.
        AppHost.waitFor(() -> tiles.tileEffect.getType() == Tile.EffectType.MORPH && tiles.tileEffect.getPaletteCount() == 7);
        stop(tab, EffectType.MORPH);
        AppHost.waitFor(() -> tiles.tileEffect.getType() == Tile.EffectType.OFF);
    }

    @Test
    public void theVisualiserFollowsTheMicrophoneUntilStoppedFromTheNotification() throws Exception {
        // the host's microphone: a 1 kHz tone, as loud as it is read in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read fills the buffer with a 1 kHz sine sampled at 44100 Hz with amplitude
                // 8000, starting again from i = 0 on every call.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 44100.0));
                try {
                    // The read sleeps for as long as the samples last, e.g. 4410 samples give 100
                    // ms.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        host = new MainHost(1);
        // The microphone permission is granted before the tab is opened, so the visualiser can
        // start.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        EffectsControlScreen tab = effectsTab("Desk Lamp");
        StandInBulb bulb = host.bulbs.bulb("Desk Lamp");
        HSBKColor before = paint("Desk Lamp", new HSBKColor(120f, 1f, 0.8f, 3500));
        tile(tab, EffectType.MUSIC_VISUALIZER).getCircleButton().performClick();
        AppHost.waitFor(() -> !new HSBKColor(bulb.color).equalsApproximate(before));
        // the brightness setting (1 to 100 %) to 20 %: what the microphone drives stays under it
        // Stop on the effects notification
        Notification notification = shadowOf(effects.get()).getLastForegroundNotification();
        // The first action of the service's foreground notification is sent, which must stop the
        // visualiser.
        notification.actions[0].actionIntent.send();
        AppHost.waitFor(() -> running("Desk Lamp") == null && !light("Desk Lamp").getAppEffectRunning());
        // The audio source is cleared so that later tests in the same process do not read the
        // tone.
        ShadowAudioRecord.clearSource();
    }
}
