package com.qualeno.app.controller;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.qualeno.app.MainHost;
import com.qualeno.app.R;
import com.qualeno.app.controller.views.BaseColorScrollBar;
import com.qualeno.app.list.tiles.GaugeView;
import com.qualeno.app.controller.views.ColorRingSelectionView;
import com.qualeno.app.controller.views.WhiteRingSelectionView;
import com.qualeno.core.cloud.FullColor;
import com.qualeno.core.cloud.Palette;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.lifx.service.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import stubs.bulb.StandInBulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The control screen, opened as the dashboard's items open it, against the stand-in bulbs. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    /** Opens the control screen of the light with the label, as the dashboard's light item does. */
    private static ControlScreen open(MainHost host, String label) throws Exception {
        // Every light whose name matches gets a showLocation call, so with duplicate labels the
        // last match is the one waited for; with no match nothing is shown and the wait below
        // never holds.
        for (Light l : host.client().getAllLights())
            if (label.equals(l.getName())) host.main.get().showLocation(l.getId());
        // The pager's width must be positive because the tests derive touch points from view
        // widths, and a bound but unlaid-out screen would give zero-sized targets.
        AppHost.waitFor(() -> screen(host) != null && screen(host).isBound() && screen(host).getView().findViewById(R.id.pager).getWidth() > 0);
        return screen(host);
    }

    private static ControlScreen screen(MainHost host) {
        // Returns null instead of throwing while another fragment occupies the content frame, so
        // wait conditions can poll through the transition.
        Object f = host.main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return f instanceof ControlScreen ? (ControlScreen) f : null;
    }

    private static Light light(MainHost host, String label) {
        for (Light l : host.client().getAllLights()) if (label.equals(l.getName())) return l;
        throw new AssertionError(label);
    }

    private static StandInBulb bulb(MainHost host, String label) {
        for (StandInBulb b : host.bulbs.bulbs()) if (label.equals(b.label)) return b;
        throw new AssertionError(label);
    }

    /** The first shown view of the class under the root, depth first. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> cls) {
        // Only shown views count, so the pages of a pager that are inflated but off screen are
        // skipped; the search still descends below a match that is not shown.
        if (cls.isInstance(root) && root.isShown()) return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /** The first shown view with the id under the root. */
    static View shown(View root, int id) {
        // Same shown-only rule as find, keyed by id, since several pages can inflate the same
        // layout ids.
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the screen's tab for the page. */
    private static void tab(ControlScreen screen, ControlTab tab) throws Exception {
        // The adapter's page order is also the order of the tab views in the sliding tabs' first
        // child, which is what lets an adapter index pick a tab view.
        ControlPageAdapter adapter = (ControlPageAdapter) ((ViewPager) screen.getView().findViewById(R.id.pager)).getAdapter();
        // Stays -1 when the tab is absent; getChildAt then returns null and the click throws,
        // failing the test.
        int index = -1;
        for (int i = 0; i < adapter.getCount(); i++) if (adapter.getPageFactory(i).getTab() == tab) index = i;
        ((ViewGroup) ((ViewGroup) screen.getView().findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(index).performClick();
        // Copies the index into an effectively final local so the lambda can capture it.
        int page = index;
        // The click only starts the page change; waiting for the current item makes later lookups
        // see the new page.
        AppHost.waitFor(() -> ((ViewPager) screen.getView().findViewById(R.id.pager)).getCurrentItem() == page);
    }

    /**
     * Lists the tabs in adapter order, which the unreachable test compares with a one-element
     * list.
     */
    private static List<ControlTab> tabs(ControlScreen screen) {
        ControlPageAdapter adapter = (ControlPageAdapter) ((ViewPager) screen.getView().findViewById(R.id.pager)).getAdapter();
        List<ControlTab> tabs = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) tabs.add(adapter.getPageFactory(i).getTab());
        return tabs;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, so every synthetic event looks instantaneous;
        // only the position carries the gesture.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool after dispatch, so views must not keep a reference to
        // it.
        e.recycle();
    }

    @Test
    public void colourLightWheelBrightnessAndWhites() throws Exception {
        try (MainHost host = new MainHost(1)) {
            ControlScreen screen = open(host, "Desk Lamp");
            StandInBulb bulb = bulb(host, "Desk Lamp");
            // Starting values are captured so the waits below test for change rather than exact
            // targets.
            int hue = bulb.color.getHue(), brightness = bulb.color.getBrightness();

            // drag the colour ring a quarter turn
            ColorRingSelectionView ring = find(screen.getView(), ColorRingSelectionView.class);
            // For a 400 px ring, c = 200 and r = 180: the drag runs from (380, 200), right of
            // centre, to (200, 380), below centre, a 90 degree turn.
            float c = ring.getWidth() / 2f, r = ring.getWidth() * 0.45f;
            touch(ring, MotionEvent.ACTION_DOWN, c + r, c);
            touch(ring, MotionEvent.ACTION_MOVE, c, c + r);
            touch(ring, MotionEvent.ACTION_UP, c, c + r);
            // A quarter turn on the 0 to 65535 hue scale is about 16384, so a change above 8000
            // shows the drag moved the hue whichever direction the ring maps.
            AppHost.waitFor(() -> Math.abs(bulb.color.getHue() - hue) > 8000);

            // a tap on the brightness slider arms it; a drag then changes the brightness
            BaseColorScrollBar slider = find(screen.getView(), BaseColorScrollBar.class);
            // x stays at the horizontal centre while y moves from 1.5s to 0.5s, so the drag below
            // is vertical.
            float s = slider.getWidth() / 2f;
            touch(slider, MotionEvent.ACTION_DOWN, s, s);
            touch(slider, MotionEvent.ACTION_UP, s, s);
            // The first tap only re-enables the slider's scroll dispatch; a drag before this flag
            // clears would not reach the bulb.
            AppHost.waitFor(() -> !slider.getOnScrollChangedDispatchDisabled());
            touch(slider, MotionEvent.ACTION_DOWN, s, s * 1.5f);
            touch(slider, MotionEvent.ACTION_MOVE, s, s);
            touch(slider, MotionEvent.ACTION_MOVE, s, s * 0.5f);
            touch(slider, MotionEvent.ACTION_UP, s, s * 0.5f);
            AppHost.waitFor(() -> bulb.color.getBrightness() != brightness);

            // the whites page: a tap on the ring picks a kelvin
            TabLayout dots = screen.getView().findViewById(R.id.tabDots);
            // Dot 1 selects the second page of the scrolling pager, which holds the whites ring.
            dots.getTabAt(1).select();
            AppHost.waitFor(() -> ((ViewPager) screen.getView().findViewById(R.id.scrolling_pager)).getCurrentItem() == 1);
            WhiteRingSelectionView whites = find(screen.getView(), WhiteRingSelectionView.class);
            float w = whites.getWidth() / 2f;
            // x = 1.9w lies near the right edge at centre height; down and up at the same point
            // make a tap.
            touch(whites, MotionEvent.ACTION_DOWN, w + w * 0.9f, w);
            touch(whites, MotionEvent.ACTION_UP, w + w * 0.9f, w);
            AppHost.waitFor(() -> bulb.color.getKelvin() != 3500);
        }
    }

    @Test
    public void whiteOnlyLightShowsOnlyItsControls() throws Exception {
        try (MainHost host = new MainHost(2)) {
            ControlScreen screen = open(host, "Hall Light");
            List<ControlTab> tabs = tabs(screen);
            // The tab list is the failure message, showing which tabs the screen actually built.
            assertFalse(tabs.toString(), tabs.contains(ControlTab.COMBINED_COLORS) || tabs.contains(ControlTab.THEMES));
            assertTrue(tabs.toString(), tabs.contains(ControlTab.WHITES) || tabs.contains(ControlTab.WHITE_ONLY));
            assertNull(find(screen.getView(), ColorRingSelectionView.class));
        }
    }

    private static boolean near(int hue, float... degrees) {
        // Converts degrees to the 16-bit hue scale: 30 degrees gives 30/360 × 65535 ≈ 5461, and
        // any hue within 700 (about 3.8 degrees) of a listed value counts.
        for (float d : degrees) if (Math.abs(hue - d / 360f * 65535) < 700) return true;
        return false;
    }

    /** Taps the first curated theme (Relaxing: hues 30 and 200) on the screen's Create tab. */
    private static void applyFirstTheme(ControlScreen screen) throws Exception {
        tab(screen, ControlTab.THEMES);
        // The grid needs both items laid out as children before the first can be clicked.
        AppHost.waitFor(() -> shown(screen.getView(), R.id.grid) != null && ((GridView) shown(screen.getView(), R.id.grid)).getChildCount() == 2);
        GridView grid = (GridView) shown(screen.getView(), R.id.grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
    }

    @Test
    public void curatedThemeOnALightAndOnAGroup() throws Exception {
        try (MainHost host = new MainHost(2, true)) {
            StandInBulb desk = bulb(host, "Desk Lamp"), hall = bulb(host, "Hall Light");
            applyFirstTheme(open(host, "Desk Lamp"));
            // Either hue is accepted because the test does not fix which theme colour lands on
            // which bulb.
            AppHost.waitFor(() -> near(desk.color.getHue(), 30, 200));

            // Gives the desk lamp a different colour so the group's wait can only pass once the
            // theme is applied again.
            desk.color = new LightDevice.Hsbk(0.5f, 1f, 0.8f, 3500);
            host.main.get().onBackPressed();
            host.main.get().showLocation(group(host).getId());
            // The entity id check keeps the desk lamp's earlier screen, which is also bound, from
            // satisfying the wait.
            AppHost.waitFor(() -> screen(host) != null && screen(host).isBound() && screen(host).getEntityId().equals(group(host).getId()));
            applyFirstTheme(screen(host));
            // The hall light must leave brightness 52428, so the theme has to reach both members
            // of the group.
            AppHost.waitFor(() -> near(desk.color.getHue(), 30, 200) && hall.color.getBrightness() != 52428);
        }
    }

    /** Living Room, the group of Desk Lamp and Hall Light (claimed bulbs), once the client has learnt it. */
    private static Group group(MainHost host) throws Exception {
        // A one-element array lets the lambda record its find, since captured locals must be
        // effectively final.
        Group[] found = new Group[1];
        AppHost.waitFor(() -> {
            // Requiring two lights keeps a group learnt before both members are known from being
            // returned.
            for (Group g : host.client().getGroups()) if ("Living Room".equals(g.getName()) && g.getLights().size() == 2) found[0] = g;
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the shown colour page's context menu and its "add to palette". */
    private static void addToPalette(MainHost host, ControlScreen screen) {
        shown(screen.getView(), R.id.context_menu_button).performClick();
        // The menu click must come first: it creates the popup that this reads as the latest.
        shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.add_to_palette).performClick();
    }

    @Test
    public void paletteAddsUpToItsLimitAndRemoves() throws Exception {
        try (MainHost host = new MainHost(1)) {
            ControlScreen screen = open(host, "Desk Lamp");
            Palette palette = new Palette();
            // 49 distinct colours leave the palette one short of the 50 the later steps expect.
            for (int i = 0; i < 49; i++) palette.getColors().add(new FullColor(new HSBKColor(i * 7f, 1f, 1f, 3500)));
            host.client().updatePalette(AndroidSchedulers.mainThread(), palette);
            AppHost.waitFor(() -> host.account.palette.size() == 49);

            addToPalette(host, screen);
            AppHost.waitFor(() -> host.account.palette.size() == 50);

            tab(screen, ControlTab.COMBINED_COLORS);
            addToPalette(host, screen);
            // The second add, from the combined colours page, meets a full palette and only shows
            // a toast mentioning 50.
            AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("50"));
            assertEquals(50, host.account.palette.size());

            tab(screen, ControlTab.THEMES);
            ((ViewPager) screen.getView().findViewById(R.id.themesViewPager)).setCurrentItem(1);
            // Swatches live on the second page of the themes pager and are bound only after it
            // shows.
            AppHost.waitFor(() -> shown(screen.getView(), R.id.gridSwatches) != null && ((ViewGroup) shown(screen.getView(), R.id.gridSwatches)).getChildCount() > 0);
            ((ViewGroup) shown(screen.getView(), R.id.gridSwatches)).getChildAt(0).performLongClick();
            RecyclerView swatches = (RecyclerView) shown(screen.getView(), R.id.gridSwatches);
            // The long press enters delete mode, which shows the delete_stop view; the view holder
            // must exist before it is tapped.
            AppHost.waitFor(() -> shown(screen.getView(), R.id.delete_stop) != null && swatches.findViewHolderForAdapterPosition(0) != null);
            swatches.findViewHolderForAdapterPosition(0).itemView.performClick();
            AppHost.waitFor(() -> host.account.palette.size() == 49);
        }
    }

    @Test
    public void groupLightsTabShowsAndPowersEachLight() throws Exception {
        try (MainHost host = new MainHost(2, true)) {
            host.main.get().showLocation(group(host).getId());
            AppHost.waitFor(() -> screen(host) != null && screen(host).isBound());
            ControlScreen screen = screen(host);
            tab(screen, ControlTab.LIGHTS);
            RecyclerView lights = (RecyclerView) shown(screen.getView(), R.id.recyclerView);
            // Both light tiles must be bound before the label search runs.
            AppHost.waitFor(() -> lights.getChildCount() >= 2);
            for (StandInBulb bulb : host.bulbs.bulbs()) {
                View tile = null;
                // The tile stays null when no label matches, and the gauge lookup then throws,
                // failing the test.
                for (int i = 0; i < lights.getChildCount(); i++)
                    if (bulb.label.equals(text(lights.getChildAt(i)))) tile = lights.getChildAt(i);
                // the tile's gauge shows the light's brightness while on, and a tap turns it off
                GaugeView gauge = tile.findViewById(R.id.gauge);
                // The arc is the brightness as a fraction: 32768 / 65535 ≈ 0.5, within a 0.01
                // tolerance.
                AppHost.waitFor(() -> Math.abs(gauge.getArc() - bulb.color.getBrightness() / 65535f) < 0.01f);
                gauge.performClick();
                AppHost.waitFor(() -> bulb.power == StandInBulb.OFF && gauge.getArc() == 0f);
            }
        }
    }

    private static String text(View tile) {
        return ((TextView) tile.findViewById(R.id.tile_label)).getText().toString();
    }

    @Test
    public void unreachableLightShowsTheUnreachableScreen() throws Exception {
        try (MainHost host = new MainHost(1)) {
            ControlScreen screen = open(host, "Desk Lamp");
            bulb(host, "Desk Lamp").answering = false;
            AppHost.waitFor(() -> !light(host, "Desk Lamp").getReachability().isReachable());
            // The screen drops every other tab and leaves UNREACHABLE as its only one.
            AppHost.waitFor(() -> tabs(screen).equals(List.of(ControlTab.UNREACHABLE)) && shown(screen.getView(), R.id.unreachable_link) != null);
        }
    }

    @Test
    public void starFavouritesAndUnfavouritesTheLight() throws Exception {
        try (MainHost host = new MainHost(1)) {
            ControlScreen screen = open(host, "Desk Lamp");
            View star = screen.getView().findViewById(R.id.dialog_action_favourite);
            star.performClick();
            // The favourite flag is read from FavouriteManager for the screen's entity id; the
            // second tap must clear it again.
            AppHost.waitFor(() -> FavouriteManager.INSTANCE.isFavourite(host.app, screen.getEntityId()));
            star.performClick();
            AppHost.waitFor(() -> !FavouriteManager.INSTANCE.isFavourite(host.app, screen.getEntityId()));
        }
    }
}
