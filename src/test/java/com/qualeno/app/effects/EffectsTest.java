package com.qualeno.app.effects;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.qualeno.app.effects.rx.ObservableEffectSettings;
import com.qualeno.app.effects.rx.ReactiveAnimateThemeEffect;
import com.qualeno.app.effects.rx.ReactiveCandleEffect;
import com.qualeno.app.effects.rx.ReactiveColorCycleEffect;
import com.qualeno.app.effects.rx.ReactiveMoveEffect;
import com.qualeno.app.effects.rx.ReactiveMusicVisualizerEffect;
import com.qualeno.app.effects.rx.ReactivePastelsEffect;
import com.qualeno.app.effects.rx.ReactiveRandomEffect;
import com.qualeno.app.effects.rx.ReactiveSpookyEffect;
import com.qualeno.app.effects.rx.ReactiveStrobeEffect;
import com.qualeno.app.effects.rx.ReactiveTileMorphEffect;
import com.qualeno.core.Client;
import com.qualeno.core.cloud.CloudServices;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.command.UpdateColorCommand;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.structle.MultiZone;
import com.qualeno.core.structle.Tile;
import com.qualeno.lifx.effects.EffectSetting;
import com.qualeno.lifx.effects.RangeEffectSetting;
import com.qualeno.lifx.effects.ReactiveEffect;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.disposables.Disposable;
import stubs.bulb.StandInBulb;
import stubs.bulb.StandInBulbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The effects on the four stand-in bulbs that LifxService finds (colour bulb, white bulb, strip,
 * tile chain). Each effect is started and stopped as ReactiveEffectService does it (start, then
 * dispose); the service itself needs its notification creator, which waits for MainActivity.
 * Discovery runs once, before the first test; the tests run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EffectsTest {
    private static StandInBulbs bulbs;
    private static ServiceController<LifxService> service;
    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (service != null) return;
        bulbs = StandInBulbs.start(0, StandInBulbs.standard(4));
        AppHost.setUp(bulbs);
        new CloudServices(new AndroidCloudConfiguration(app, AppHost.cloud().endpoint(), AppHost.cloud().brokerHost(), AppHost.cloud().brokerPort()), () -> { })
                .getAuthenticationManager().signUp("grace@example.com", "hopper", true, false).await();
        service = AppHost.startService(new Intent(app, LifxService.class).putExtra(LifxService.EXTRA_ACTION_DISCOVERY, true));
        for (StandInBulb bulb : bulbs.bulbs()) AppHost.waitFor(() -> light(bulb) != null && light(bulb).isComplete());
    }

    @AfterClass
    public static void stop() {
        if (service != null) service.get().getClient().disconnect();
        if (bulbs != null) bulbs.close();
    }

    private static Light light(StandInBulb bulb) {
        Client client = service.get().getClient();
        return client.getLight(LUID.createDeviceLUIDWithDefaultSiteID(bulb.serial));
    }

    /** The effect's setting whose key ends so, as the settings screen lists it. */
    private static RangeEffectSetting setting(ReactiveEffect effect, String suffix) {
        for (EffectSetting s : effect.createSettings(false).getSettings()) if (s.getLabel().endsWith(suffix)) return (RangeEffectSetting) s;
        throw new AssertionError(suffix);
    }

    @Test
    public void test1EachEffectChangesTheColourBulbOverTime() throws Exception {
        StandInBulb bulb = bulbs.bulb("Desk Lamp");
        Light light = light(bulb);
        List<ReactiveEffect> effects = Arrays.asList(new ReactiveCandleEffect(light, app), new ReactiveColorCycleEffect(light, app),
                new ReactivePastelsEffect(light, app), new ReactiveRandomEffect(light, app), new ReactiveSpookyEffect(light, app),
                new ReactiveAnimateThemeEffect(light, app), new ReactiveStrobeEffect(light, app));
        for (ReactiveEffect effect : effects) {
            // the fastest speed each allows
            for (EffectSetting s : effect.createSettings(false).getSettings())
                if (s.getLabel().endsWith(".Speed") || s.getLabel().endsWith(".FlickerFrequency")) ((RangeEffectSetting) s).setClampedValue(app, 1);
            HSBKColor before = new HSBKColor(120f, 1f, 0.8f, 3500);
            UpdateColorCommand reset = new UpdateColorCommand(light, before, 0L, false, false);
            reset.execute();
            untilShown(reset::execute, () -> new HSBKColor(bulb.color).equalsApproximate(before) && light.getColor().equalsApproximate(before));
            Disposable running = effect.start(app);
            AppHost.waitFor(() -> !new HSBKColor(bulb.color).equalsApproximate(before));
            running.dispose();
        }
    }

    @Test
    public void test2TheSettingsScreenChangesSpeedAndBrightness() throws Exception {
        StandInBulb strip = bulbs.bulb("Shelf Strip");
        ReactiveMoveEffect move = new ReactiveMoveEffect(light(strip), app);
        Disposable moving = move.start(app);
        untilShown(() -> move.createSettings(false).apply(app), () -> strip.zoneEffect.getType() == MultiZone.EffectType.MOVE && strip.zoneEffect.getSpeed() == 5000);
        // the speed bar (2000 to 20000 ms) moved to 8000 ms and let go
        slide(move, 0, 8000);
        untilShown(() -> move.createSettings(false).apply(app), () -> strip.zoneEffect.getSpeed() == 8000);
        moving.dispose();

        StandInBulb bulb = bulbs.bulb("Desk Lamp");
        ReactiveRandomEffect random = new ReactiveRandomEffect(light(bulb), app);
        setting(random, ".Speed").setClampedValue(app, 1);
        Disposable running = random.start(app);
        // brightness (1 to 100 %) to 20 %
        slide(random, 1, 20);
        AppHost.waitFor(() -> Math.abs(new HSBKColor(bulb.color).getBrightness() - 0.2f) < 0.01f);
        running.dispose();
    }

    /**
     * Waits for the stand-in to show a command. The transport's rate limiter (throttleLatest, 40 ms a
     * light) drops a message that another to the same light follows at once, e.g. a state poll, and
     * these commands ask for no acknowledgement; so after 10 s the command is sent again, as the
     * user's next touch does, at most twice.
     */
    private static void untilShown(Runnable again, Callable<Boolean> shown) throws Exception {
        for (int round = 0; ; round++) {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                if (shown.call()) return;
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            assertTrue("not shown after " + (round + 1) + " sends", round < 2);
            again.run();
        }
    }

    /** Moves row's seek bar of the settings list to value and lets go, as the user does. */
    private void slide(ReactiveEffect effect, int row, int value) {
        ObservableEffectSettings settings = (ObservableEffectSettings) effect.createSettings(false);
        EffectSettingAdapter adapter = new EffectSettingAdapter(app, settings.getSettings(), () -> settings.apply(app));
        View view = adapter.getView(row, null, new FrameLayout(app));
        SeekBar bar = view.findViewById(com.qualeno.app.R.id.seek_bar);
        bar.setProgress((value - ((RangeEffectSetting) settings.getSettings().get(row)).getMin()) * 10);
        adapter.onStopTrackingTouch(bar);
    }

    @Test
    public void test3MoveOnTheStripAndMorphOnTheTilesStartAndStop() throws Exception {
        StandInBulb strip = bulbs.bulb("Shelf Strip"), tiles = bulbs.bulb("Wall Tiles");
        ReactiveMoveEffect move = new ReactiveMoveEffect(light(strip), app);
        ReactiveTileMorphEffect morph = new ReactiveTileMorphEffect(light(tiles), app);
        Disposable moving = move.start(app), morphing = morph.start(app);
        untilShown(() -> move.createSettings(false).apply(app), () -> strip.zoneEffect.getType() == MultiZone.EffectType.MOVE);
        untilShown(() -> morph.createSettings(false).apply(app), () -> tiles.tileEffect.getType() == Tile.EffectType.MORPH);
        // the default palette of seven colours
        assertEquals(7, tiles.tileEffect.getPaletteCount());

        // stopping sends OFF (a second stop sends it again)
        moving.dispose();
        morphing.dispose();
        untilShown(() -> move.start(app).dispose(), () -> strip.zoneEffect.getType() == MultiZone.EffectType.OFF);
        untilShown(() -> morph.start(app).dispose(), () -> tiles.tileEffect.getType() == Tile.EffectType.OFF);
    }

    @Test
    public void test4TheVisualiserFollowsTheMicrophone() throws Exception {
        // the host's microphone: a 1 kHz tone, as loud as it is read in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 44100.0));
                try {
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        StandInBulb bulb = bulbs.bulb("Desk Lamp");
        HSBKColor before = new HSBKColor(bulb.color);
        Disposable listening = new ReactiveMusicVisualizerEffect(light(bulb), app).start(app);
        AppHost.waitFor(() -> !new HSBKColor(bulb.color).equalsApproximate(before));
        listening.dispose();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void test5SettingsKeepTheirRangeAndTravelWithTheScreen() {
        ReactiveCandleEffect candle = new ReactiveCandleEffect(light(bulbs.bulb("Desk Lamp")), app);
        RangeEffectSetting speed = setting(candle, ".Speed");
        speed.setClampedValue(app, 99999);
        assertEquals(3000, speed.getTitleId());
        assertEquals(3000, new ReactiveCandleEffect(light(bulbs.bulb("Desk Lamp")), app).getSpeed());
        speed.apply(app);
        assertEquals(250, speed.getTitleId());

        // the settings screen gets them in its arguments; a plain bulb sees no hidden (zone) setting
        Parcel parcel = Parcel.obtain();
        new ReactivePastelsEffect(light(bulbs.bulb("Desk Lamp")), app).createSettings(true).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ObservableEffectSettings copy = ObservableEffectSettings.CREATOR.createFromParcel(parcel);
        assertEquals(2, copy.getSettings().size());
        for (EffectSetting s : copy.getSettings()) assertFalse(s.getLabel().endsWith(".Spread"));
        assertTrue(copy.getSettingsByKey().containsKey(ReactivePastelsEffect.class.getName() + ".Brightness"));
    }
}
