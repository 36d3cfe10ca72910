package com.qualeno.app.scenes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.qualeno.app.MainHost;
import com.qualeno.app.scenes.geofence.GeofenceManager;
import com.qualeno.app.scenes.geofence.GeofenceService;
import com.qualeno.app.schedules.EditScheduleActivity;
import com.qualeno.app.controller.ControlTab;
import com.qualeno.app.controller.views.DayDuskGraphView;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.command.RegisterLightCommand;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.core.model.daydusk.DayDuskData;
import com.qualeno.core.model.daydusk.DayDuskSegment;
import com.qualeno.core.model.daydusk.ScheduleSegmentConvertor;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import io.reactivex.schedulers.Schedulers;
import stubs.bulb.StandInBulb;
import stubs.location.PlayServicesLocation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scenes, schedules and day and dusk, reached from the dashboard of MainActivity, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

    /** The program's start with two bulbs, claimed into location "Home" (group "Living Room") as adding a light does; the dashboard shows Home. */
    private static MainHost home() throws Exception {
        // Lights are registered one at a time, each waiting for the claimed count to rise, so the
        // two claims never overlap.
        MainHost host = new MainHost(2);
        for (Light light : host.client().getAllLights()) {
            // The count before this registration; the wait below needs it to grow, so each light's
            // claim is observed separately.
            long claimed = claimed(host);
            // Keeps the light's own location and group ids but names them Home and Living Room.
            // subscribe with no handlers just runs the single on the io scheduler.
            new RegisterLightCommand(host.client(), light, light.getLocationId(), "Home", light.getGroupID(), "Living Room", light.getName(), Schedulers.io())
                    .createSingle().subscribe();
            AppHost.waitFor(() -> claimed(host) > claimed);
        }
        // Both claims must end up in one cloud location, and the dashboard must show that location
        // as active, before any tile is used.
        AppHost.waitFor(() -> host.client().getCloudLocations().size() == 1
                && host.client().getCloudLocations().get(0).getId().equals(host.main.get().getActiveLocation()));
        return host;
    }

    private static long claimed(MainHost host) {
        // The account is read under its lock because it changes on other threads. A device counts
        // as claimed once its stored value is above zero.
        synchronized (host.account) {
            return host.account.devices.values().stream().filter(at -> at > 0).count();
        }
    }

    /** Taps the dashboard's add menu and the row (1 new scene, 2 new schedule); returns the screen it starts. */
    private static <T extends Activity> T add(MainHost host, int row, Class<T> screen) throws Exception {
        shadowOf(host.main.get()).clickMenuItem(com.qualeno.app.R.id.action_add);
        // Idling lets the menu's dialog appear before it is fetched as the latest alert dialog.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // performItemClick takes the row as both position and id.
        dialog.getListView().performItemClick(null, row, row);
        shadowOf(getMainLooper()).idle();
        return follow(host, screen);
    }

    /** Starts the screen that the dashboard asked for, the dashboard going to the background as on Android. */
    private static <T extends Activity> T follow(MainHost host, Class<T> screen) {
        Intent intent = shadowOf(host.main.get()).getNextStartedActivity();
        // The next recorded start must be for the expected screen; any other start fails here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The dashboard is paused and stopped before the screen is built, so the lifecycle runs in
        // Android's order; back() restarts it.
        host.main.pause().stop();
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits until the screen closes, then brings the dashboard back. */
    private static void back(MainHost host, Activity screen, Callable<Boolean> done) throws Exception {
        // isFinishing alone is not enough. done also waits for the saved result to reach the
        // account or client before the dashboard resumes.
        AppHost.waitFor(() -> screen.isFinishing() && done.call());
        host.main.restart().resume();
    }

    /** The dashboard tile whose label reads this text, scrolled into view. */
    private static View tile(MainHost host, String label) throws Exception {
        View[] found = new View[1];
        AppHost.waitFor(() -> {
            // The grid is fetched again on each retry, since the dashboard may have rebuilt it in
            // between.
            RecyclerView grid = host.main.get().findViewById(com.qualeno.app.R.id.animated_list);
            for (int p = 0; p < grid.getAdapter().getItemCount() && found[0] == null; p++) {
                // Only bound rows exist as children, so each position is scrolled to and the
                // looper idled before the visible children are searched. found[0] stops both loops
                // at the first match.
                grid.scrollToPosition(p);
                shadowOf(getMainLooper()).idle();
                for (int i = 0; i < grid.getChildCount() && found[0] == null; i++)
                    if (hasLabel(grid.getChildAt(i), label)) found[0] = grid.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean hasLabel(View view, String label) {
        // A view with the tile_label id decides its branch by exact text. Other view groups are
        // searched depth-first.
        if (view.getId() == R.id.tile_label) return label.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasLabel(((ViewGroup) view).getChildAt(i), label)) return true;
        return false;
    }

    private static View labelOf(View tile) {
        // The label's parent is the part of a tile that opens its editor, unlike the preview or
        // gauge, which the tests tap for other actions.
        return (View) tile.findViewById(R.id.tile_label).getParent();
    }

    /** Makes a scene of all the lights of the location through the add menu, switched to activate on arrival or not. */
    private static Scene newScene(MainHost host, boolean arrival) throws Exception {
        // Row 1 of the add menu opens the scene editor.
        EditSceneActivity editor = add(host, 1, EditSceneActivity.class);
        ListView list = editor.findViewById(R.id.listView);
        // the group and its two lights listed under the headers
        AppHost.waitFor(() -> list.getAdapter() != null && list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
        assertEquals("Scene 1", name(editor).getText().toString());
        list.performItemClick(null, 1, 1); // "All"
        if (arrival) editor.findViewById(R.id.geofence_enable).performClick();
        shadowOf(editor).clickMenuItem(R.id.action_done);
        // Saving is confirmed in both places: the account stores one scene and the client has
        // loaded one.
        back(host, editor, () -> host.account.scenes.size() == 1 && host.client().getScenes().size() == 1);
        Scene scene = host.client().getScenes().iterator().next();
        // There is one entity value per bulb, since All selects every light of the location.
        assertEquals(2, scene.getSceneEntityValues().size());
        return scene;
    }

    private static EditText name(Activity activity) {
        return activity.findViewById(R.id.scene_name);
    }

    @Test
    public void sceneIsMadeFromTheBulbsAppliedRenamedAndDeleted() throws Exception {
        try (MainHost host = home()) {
            StandInBulb desk = host.bulbs.bulb("Desk Lamp"), hall = host.bulbs.bulb("Hall Light");
            // The colour is kept as text, so the later check compares values and does not depend
            // on the object, which is replaced below.
            String deskColor = desk.color.toString();
            Scene scene = newScene(host, false);

            // its tile stores a preview in the lights' colours, the scene as read back from the cloud
            tile(host, scene.getName());
            // The preview is read from the path the generator gives for the scene id. A non-zero
            // bottom-centre pixel shows that something was drawn there.
            Bitmap preview = BitmapFactory.decodeFile(ScenePreviewGenerator.INSTANCE.getPreviewPath(host.app, scene.getId().toString()));
            assertTrue(preview.getPixel(preview.getWidth() / 2, preview.getHeight() - 1) != 0);

            // the bulbs change; the scene's tile brings them back
            desk.color = new LightDevice.Hsbk(0.1f, 0.2f, 0.3f, 5000);
            desk.power = StandInBulb.OFF;
            hall.power = StandInBulb.OFF;
            // Tapping the preview, not the label, applies the scene. The wait needs both lamps on
            // and the desk colour back to its earlier text.
            tile(host, scene.getName()).findViewById(R.id.scene_preview).performClick();
            AppHost.waitFor(() -> desk.power == StandInBulb.ON && hall.power == StandInBulb.ON && desk.color.toString().equals(deskColor));

            // its label opens the editor: an empty name is refused, then renamed
            labelOf(tile(host, scene.getName())).performClick();
            EditSceneActivity renaming = follow(host, EditSceneActivity.class);
            AppHost.waitFor(() -> name(renaming).getText().toString().equals(scene.getName()));
            // A name of only spaces is refused: a toast appears and the editor stays open.
            name(renaming).setText("  ");
            shadowOf(renaming).clickMenuItem(R.id.action_done);
            assertEquals(renaming.getString(R.string.scene_creation_no_name_entered), ShadowToast.getTextOfLatestToast());
            assertFalse(renaming.isFinishing());
            name(renaming).setText("Evening");
            shadowOf(renaming).clickMenuItem(R.id.action_done);
            // The rename is confirmed in the name field of the account's stored scene JSON.
            back(host, renaming, () -> host.account.scenes.values().iterator().next().get("name").getAsString().equals("Evening"));

            // deleted
            labelOf(tile(host, "Evening")).performClick();
            EditSceneActivity deleting = follow(host, EditSceneActivity.class);
            AppHost.waitFor(() -> name(deleting).getText().toString().equals("Evening"));
            deleting.findViewById(R.id.btn_delete_scene).performClick();
            // Deletion asks for confirmation, which the positive button gives.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Both the stored account and the client must end up with no scenes.
            back(host, deleting, () -> host.account.scenes.isEmpty() && host.client().getScenes().isEmpty());
        }
    }

    private static List<Intent> started(MainHost host, Class<?> service) {
        // Filters all recorded starts by class name. Unlike getNextStartedService, this does not
        // consume them, so every call sees the full history.
        return shadowOf(host.app).getAllStartedServices().stream().filter(i -> i.getComponent().getClassName().equals(service.getName())).collect(Collectors.toList());
    }

    @Test
    public void aSceneSwitchedToActivateOnArrivalIsActivatedWhenTheUserArrives() throws Exception {
        try (MainHost host = home()) {
            StandInBulb desk = host.bulbs.bulb("Desk Lamp");
            shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
            Scene scene = newScene(host, true);

            // stored enabled, the user inside it; GeofenceService, started as Android would, registers it where the phone is
            Robolectric.buildService(GeofenceService.class, started(host, GeofenceService.class).get(0)).create().startCommand(0, 1);
            shadowOf(getMainLooper()).idle();
            GeofenceManager geofences = GeofenceManager.getInstance(host.app);
            assertTrue(geofences.isEnabled(scene.getId()));
            assertEquals(PlayServicesLocation.HOME_LATITUDE, GeofenceManager.SceneGeofence.getLatitude(geofences.getGeofence(scene.getId())), 1e-9);

            // the user leaves, then arrives: the arrival alone activates the scene
            desk.power = StandInBulb.OFF;
            // 0.01 degrees of latitude is about 1.1 km, so the phone leaves home. Leaving must not
            // start SceneActivationService.
            PlayServicesLocation.moveTo(PlayServicesLocation.HOME_LATITUDE + 0.01, PlayServicesLocation.HOME_LONGITUDE);
            shadowOf(getMainLooper()).idle();
            assertTrue(started(host, SceneActivationService.class).isEmpty());
            PlayServicesLocation.moveTo(PlayServicesLocation.HOME_LATITUDE, PlayServicesLocation.HOME_LONGITUDE);
            shadowOf(getMainLooper()).idle();
            // The return must start exactly one activation. It is run by hand, and the desk lamp
            // that was turned off must come back on.
            List<Intent> activations = started(host, SceneActivationService.class);
            assertEquals(1, activations.size());
            Robolectric.buildService(SceneActivationService.class, activations.get(0)).create().startCommand(0, 1);
            AppHost.waitFor(() -> desk.power == StandInBulb.ON);
        }
    }

    /** Opens a picker row of the schedule screen, taps the entries with these labels, then OK. */
    private static void pick(Activity screen, int row, String... labels) {
        screen.findViewById(row).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // List dialogs expose their list view directly; otherwise the list is read as the dialog's
        // custom view through the shadow.
        ListView list = dialog.getListView() != null ? dialog.getListView() : (ListView) shadowOf(dialog).getView();
        int found = 0;
        for (String label : labels)
            for (int i = 0; i < list.getCount(); i++)
                if (label.equals(list.getItemAtPosition(i).toString()) && ++found > 0) list.performItemClick(null, i, i);
        // The total number of matches must equal the number of labels. With no labels, the picker
        // is just opened and confirmed.
        assertEquals(labels.length, found);
        // OK is pressed only when the dialog has a positive button.
        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static EditScheduleActivity schedule(MainHost host) throws Exception {
        // Row 2 of the add menu opens the schedule editor.
        EditScheduleActivity screen = add(host, 2, EditScheduleActivity.class);
        TextView target = screen.findViewById(R.id.schedule_target_value);
        // Waits until the target row shows text, so pickers are not used before the screen has
        // filled in its target.
        AppHost.waitFor(() -> target.getText().length() > 0);
        return screen;
    }

    private static void time(EditScheduleActivity screen, Runnable choice) {
        screen.findViewById(R.id.schedule_time_select).performClick();
        shadowOf(getMainLooper()).idle();
        choice.run();
        // The time picker is left by sending a back key down event to the screen.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Returns the first stored schedule with this label, or null; callers wait until it is not
     * null.
     */
    private static JsonObject stored(MainHost host, String label) {
        synchronized (host.account) {
            return host.account.schedules.values().stream().filter(s -> s.get("label").getAsString().equals(label)).findFirst().orElse(null);
        }
    }

    @Test
    public void schedulesAreMadeEditedTurnedOffAndDeleted() throws Exception {
        try (MainHost host = home()) {
            // the group at 07:30 on Mondays and Wednesdays, red at 50 % over 30 seconds
            EditScheduleActivity screen = schedule(host);
            pick(screen, R.id.schedule_target_select, "Living Room");
            time(screen, () -> {
                TimePicker time = screen.findViewById(com.qualeno.app.R.id.time_picker);
                time.setHour(7);
                time.setMinute(30);
            });
            pick(screen, R.id.schedule_repeat, "Mondays", "Wednesdays");
            pick(screen, R.id.schedule_color_select, "Red");
            pick(screen, R.id.schedule_brightness_select, "50%");
            pick(screen, R.id.schedule_duration_select, "30 seconds");
            shadowOf(screen).clickMenuItem(R.id.action_done);
            back(host, screen, () -> stored(host, "Schedule 1") != null);
            JsonObject params = stored(host, "Schedule 1").getAsJsonObject("params"), options = stored(host, "Schedule 1").getAsJsonObject("schedule_options");
            Light desk = host.client().getAllLights().iterator().next();
            // The schedule targets the group through a group_id selector, not the individual
            // lights.
            assertEquals("group_id:" + desk.getGroupID(), params.get("selector").getAsString());
            // The three values are joined so one assertion covers all of them: 50% is stored as
            // 0.5 and 30 seconds as 30.
            assertEquals("red 0.5 30", params.get("color").getAsString() + " " + params.get("brightness").getAsFloat() + " " + params.get("duration").getAsInt());
            assertEquals("07:30", options.get("time").getAsString());
            JsonArray days = options.getAsJsonObject("recurrence").getAsJsonArray("weekly");
            assertEquals(2, days.size());
            // The days are stored in lower case in the weekly array; their order is not checked.
            assertTrue(days.contains(new JsonPrimitive("monday")) && days.contains(new JsonPrimitive("wednesday")));

            // one 30 minutes after sunrise
            EditScheduleActivity sun = schedule(host);
            time(sun, () -> {
                sun.findViewById(com.qualeno.app.R.id.with_the_sun_button).performClick();
                shadowOf(getMainLooper()).idle();
                Spinner offset = sun.findViewById(com.qualeno.app.R.id.offset_spinner);
                for (int i = 0; i < offset.getCount(); i++)
                    if (offset.getItemAtPosition(i).toString().equals("30 minutes after sunrise")) offset.setSelection(i);
            });
            shadowOf(sun).clickMenuItem(R.id.action_done);
            back(host, sun, () -> stored(host, "Schedule 2") != null);
            JsonObject event = stored(host, "Schedule 2").getAsJsonObject("schedule_options").getAsJsonObject("solar_event");
            // 30 minutes after sunrise is stored as an offset of 30 × 60 = 1800 seconds.
            assertEquals("sunrise 1800", event.get("event").getAsString() + " " + event.get("offset").getAsInt());

            // the first, opened from its tile, renamed
            labelOf(tile(host, "Schedule 1")).performClick();
            EditScheduleActivity editing = follow(host, EditScheduleActivity.class);
            TextView name = editing.findViewById(R.id.schedule_name);
            AppHost.waitFor(() -> name.getText().toString().equals("Schedule 1"));
            name.setText("Mornings");
            shadowOf(editing).clickMenuItem(R.id.action_done);
            back(host, editing, () -> stored(host, "Mornings") != null);

            // its gauge turns it off
            tile(host, "Mornings").findViewById(com.qualeno.app.R.id.gauge).performClick();
            // The gauge tap only clears the enabled flag; the schedule stays stored.
            AppHost.waitFor(() -> !stored(host, "Mornings").get("enabled").getAsBoolean());

            // the second deleted
            labelOf(tile(host, "Schedule 2")).performClick();
            EditScheduleActivity deleting = follow(host, EditScheduleActivity.class);
            // Uses the two-argument name helper, which reads the text of any text view by id.
            AppHost.waitFor(() -> name(deleting, R.id.schedule_name).equals("Schedule 2"));
            deleting.findViewById(R.id.btn_delete_schedule).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // One schedule remains, the renamed one.
            back(host, deleting, () -> host.account.schedules.size() == 1);
        }
    }

    @Test
    public void aScheduleBeingMadeStaysOpenOnAVolumeKeyAndKeepsItsEditsWhenTheUserLeavesAndReturns() throws Exception {
        try (MainHost host = home()) {
            shadowOf(host.main.get()).clickMenuItem(com.qualeno.app.R.id.action_add);
            shadowOf(getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
            shadowOf(getMainLooper()).idle();
            Intent intent = shadowOf(host.main.get()).getNextStartedActivity();
            host.main.pause().stop();
            ActivityController<EditScheduleActivity> controller = Robolectric.buildActivity(EditScheduleActivity.class, intent).setup();
            EditScheduleActivity screen = controller.get();
            TextView target = screen.findViewById(R.id.schedule_target_value);
            AppHost.waitFor(() -> target.getText().length() > 0);
            pick(screen, R.id.schedule_color_select, "Red");

            // A volume key must not close the screen. The chosen colour then has to survive a
            // pause, stop, restart and resume of the screen's own controller.
            screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertFalse(screen.isFinishing());
            controller.pause().stop().restart().resume();
            shadowOf(getMainLooper()).idle();
            shadowOf(screen).clickMenuItem(R.id.action_done);
            back(host, screen, () -> stored(host, "Schedule 1") != null);
            // The colour picked before the lifecycle round trip is the one that gets saved.
            assertEquals("red", stored(host, "Schedule 1").getAsJsonObject("params").get("color").getAsString());
        }
    }

    @Test
    public void aSchedulesColorAndBrightnessPickersConfirmedWithoutATapKeepTheChoiceShown() throws Exception {
        try (MainHost host = home()) {
            EditScheduleActivity screen = schedule(host);
            pick(screen, R.id.schedule_color_select, "Red");
            pick(screen, R.id.schedule_brightness_select, "50%");
            // With no labels, each picker is opened and confirmed at once, and the earlier choices
            // must still be saved.
            pick(screen, R.id.schedule_color_select);
            pick(screen, R.id.schedule_brightness_select);
            shadowOf(screen).clickMenuItem(R.id.action_done);
            back(host, screen, () -> stored(host, "Schedule 1") != null);
            JsonObject params = stored(host, "Schedule 1").getAsJsonObject("params");
            assertEquals("red 0.5", params.get("color").getAsString() + " " + params.get("brightness").getAsFloat());
        }
    }

    private static String name(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void dayAndDuskForALightReplacesItsGroupsScheduleAndKeepsASegmentsNewTime() throws Exception {
        try (MainHost host = home()) {
            // day and dusk already set for the group
            setDayDuskForDeskLampsGroup(host);

            // the light's tile opens its control screen; its day and dusk tab
            Activity main = openDayDuskOfDeskLamp(host);

            // turned on: the group's schedules are found as a conflict and removed for the light's own, whose ids the screen reloads
            main.findViewById(com.qualeno.app.R.id.toggle_switch).findViewById(com.qualeno.app.R.id.on).performClick();
            shadowOf(getMainLooper()).idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String light = "id:" + host.bulbs.bulb("Desk Lamp").serial;
            DayDuskGraphView graph = main.findViewById(com.qualeno.app.R.id.line_graph);
            // Four selectors all naming the desk lamp's serial show that the group's four
            // schedules were replaced by the light's own. A schedule id on the wake-up segment
            // shows the screen reloaded them.
            AppHost.waitFor(() -> selectors(host).equals(Collections.nCopies(4, light)) && graph.getDayDuskDataCopy().getWakeUpSegment().getScheduleId() != null);

            // the wake-up segment's time changed
            main.findViewById(com.qualeno.app.R.id.wakeup_label).performClick();
            shadowOf(getMainLooper()).idle();
            TimePicker time = main.findViewById(com.qualeno.app.R.id.timePicker);
            // Only the minute is changed, to 15. Leaving with back is what saves it.
            time.setMinute(15);
            main.onBackPressed();
            // Each stored time is JSON text with quotes, so a quoted value ending in :15 shows the
            // change. The selectors must still name the light, so the edit did not bring the group
            // back.
            AppHost.waitFor(() -> times(host).contains(":15\"") && selectors(host).equals(Collections.nCopies(4, light)));
        }
    }

    @Test
    public void dayAndDuskConflictDismissedWithBackTurnsTheToggleBackOff() throws Exception {
        try (MainHost host = home()) {
            setDayDuskForDeskLampsGroup(host);
            List<String> groups = selectors(host);

            Activity main = openDayDuskOfDeskLamp(host);

            main.findViewById(com.qualeno.app.R.id.toggle_switch).findViewById(com.qualeno.app.R.id.on).performClick();
            shadowOf(getMainLooper()).idle();
            // The conflict dialog is dismissed with back instead of being confirmed. The toggle
            // must return to off, and the stored selectors must match the ones read before.
            ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
            shadowOf(getMainLooper()).idle();
            assertTrue(((android.widget.RadioButton) main.findViewById(com.qualeno.app.R.id.off)).isChecked());
            assertEquals(groups, selectors(host));
        }
    }

    private static void setDayDuskForDeskLampsGroup(MainHost host) throws Exception {
        // get() fails the test if no light is named Desk Lamp.
        Light desk = host.client().getAllLights().stream().filter(l -> l.getName().equals("Desk Lamp")).findFirst().get();
        DayDuskData data = new DayDuskData();
        // Every segment of a default DayDuskData is aimed at the desk lamp's group entity.
        for (DayDuskSegment segment : data.getAllSegments()) segment.setTarget(host.client().getEntity(desk.getGroupID()));
        // The client reloads schedules once the save succeeds. The wait then needs four in the
        // client's day and dusk list and four in the account.
        host.client().saveDayDuskSchedules(new ScheduleSegmentConvertor().convertSegments(data)).subscribe(host.client()::loadSchedules);
        AppHost.waitFor(() -> host.client().getDayDuskSchedules().size() == 4 && host.account.schedules.size() == 4);
    }

    /** The light's tile opens its control screen; its day and dusk tab. */
    private static Activity openDayDuskOfDeskLamp(MainHost host) throws Exception {
        labelOf(tile(host, "Desk Lamp")).performClick();
        shadowOf(getMainLooper()).idle();
        // The control screen lives inside MainActivity, so switching tabs there reaches day and
        // dusk. The wait holds until its wake-up label exists.
        host.main.get().switchTabs(ControlTab.DAY_DUSK, null);
        AppHost.waitFor(() -> host.main.get().findViewById(com.qualeno.app.R.id.wakeup_label) != null);
        return host.main.get();
    }

    private static java.util.List<String> selectors(MainHost host) {
        synchronized (host.account) {
            // Collects the selector of every stored schedule, in the account's iteration order,
            // while holding its lock.
            return host.account.schedules.values().stream().map(s -> s.getAsJsonObject("params").get("selector").getAsString()).collect(java.util.stream.Collectors.toList());
        }
    }

    private static String times(MainHost host) {
        synchronized (host.account) {
            // Each time is the JSON text of its time field, quotes included, and a missing field
            // gives null. The values are sorted and joined with spaces, so the result does not
            // depend on storage order.
            return host.account.schedules.values().stream().map(s -> String.valueOf(s.getAsJsonObject("schedule_options").get("time"))).sorted().collect(java.util.stream.Collectors.joining(" "));
        }
    }
}
