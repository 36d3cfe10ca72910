package com.qualeno.core.cloud;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.core.entity.scenes.SceneManager;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.entity.scheduling.ScheduleManager;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import stubs.cloud.CloudStandIn;

import static com.qualeno.core.cloud.StandInCloud.eventually;
import static org.junit.Assert.assertEquals;

/**
 * Scenes and schedules saved, loaded back, changed and deleted through the Client, which keeps
 * them in the signed-in account of the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudScenesAndSchedulesTest {
    /**
     * The one thread behind the scheduler; disconnect shuts it down after each test.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    /**
     * Wraps the executor, so work the client and the scene calls put on this scheduler runs in
     * order on that single thread.
     */
    private final Scheduler scheduler = Schedulers.from(thread);
    private CloudStandIn.Account account;
    private Client client;

    @Before
    public void signIn() throws Exception {
        // Kept so the account can be looked up by email once sign-in is done.
        CloudStandIn cloud = StandInCloud.cloud();
        client = new Client(new StandInCloud(), () -> { }, scheduler);
        // nanoTime makes the address differ on every run of signIn, so sign-up never meets an
        // address already taken.
        String email = "user" + System.nanoTime() + "@example.com";
        // Both calls are awaited, so every test starts with the client already authenticated.
        client.getAuthenticationManager().signUp(email, "secret", true, false).await();
        client.getAuthenticationManager().authenticate(email, "secret").await();
        // Its scenes and schedules maps are the cloud-side state the tests check.
        account = cloud.account(email);
    }

    @After
    public void disconnect() {
        // The client is disconnected before the thread stops, so it is not left with a dead
        // scheduler mid-call.
        client.disconnect();
        thread.shutdownNow();
    }

    /**
     * Builds an unsaved scene with one entity: the serial's device LUID with the default site,
     * power on, the given hue, saturation 1, brightness 0.5 and 3500 K.
     */
    private Scene scene(String name, String serial, float hue) {
        Scene.SceneEntity entity = new Scene.SceneEntity();
        entity.setTarget(LUID.createDeviceLUIDWithDefaultSiteID(serial));
        entity.setPowerState(PowerState.ON);
        entity.setColor(new HSBKColor(hue, 1f, 0.5f, 3500));
        List<Scene.SceneEntity> entities = new ArrayList<>();
        entities.add(entity);
        Scene scene = new Scene(LUID.NULL, client.getAccountID());
        scene.setSceneValues(name, entities);
        return scene;
    }

    private void save(Scene scene) {
        // The Kotlin callbacks must return Unit; results are ignored because callers poll the
        // cloud and client state instead.
        client.saveScene(scheduler, scene, item -> Unit.INSTANCE, error -> Unit.INSTANCE);
    }

    private Schedule schedule(String label, String serial) {
        Schedule schedule = new Schedule();
        schedule.setLabel(label);
        // For "d073d5000001" the selector is "id:d073d5000001".
        schedule.setSelectorID("id:" + serial);
        return schedule;
    }

    /** A day/dusk schedule of the wake-up segment. */
    private Schedule wakeUpDayDusk(String label, String serial) {
        Schedule schedule = schedule(label, serial);
        schedule.setTags(Arrays.asList("daydusk", "wakeup"));
        return schedule;
    }

    @Test
    public void scenesAreSavedLoadedChangedAndDeleted() throws Exception {
        save(scene("Evening", "d073d5000001", 30f));
        // Waiting for the first scene to reach the cloud keeps the two saves from overlapping.
        eventually(() -> account.scenes.size() == 1);
        save(scene("Reading", "d073d5000002", 200f));
        eventually(() -> account.scenes.size() == 2 && client.getScenes().size() == 2);

        // The reload replaces the local scenes when its answer comes, so it is awaited
        AtomicInteger loads = new AtomicInteger();
        client.addSceneUpdateListener(new SceneManager.OnSceneUpdatedListener() {
            @Override public void onScenesUpdated() { loads.incrementAndGet(); }
            @Override public void onSceneDeleteResponse(boolean succeeded) { }
            @Override public void onSceneEditResponse(boolean succeeded) { }
            @Override public void onSceneCreateResponse(boolean succeeded) { }
        });
        client.loadScenes(scheduler);
        // loads > 0 shows the reload's answer has arrived. Otherwise the size check alone could
        // pass on the list left by the saves.
        eventually(() -> loads.get() > 0 && client.getScenes().size() == 2);

        Scene evening = client.getScenes().stream().filter(s -> "Evening".equals(s.getName())).findFirst().get();
        // Renames only; the entities are copied into a new list and saved back unchanged.
        evening.setSceneValues("Night", new ArrayList<>(evening.getSceneEntityValues()));
        save(evening);
        eventually(() -> account.scenes.values().stream().anyMatch(s -> s.get("name").getAsString().equals("Night")));

        client.deleteScene(scheduler, evening, response -> Unit.INSTANCE, error -> Unit.INSTANCE);
        // Deleting must shrink both sides, leaving only the other scene.
        eventually(() -> account.scenes.size() == 1 && client.getScenes().size() == 1);
        assertEquals("Reading", client.getScenes().iterator().next().getName());
    }

    @Test
    public void listenersHearOfACreatedScene() throws Exception {
        AtomicInteger created = new AtomicInteger();
        client.addSceneUpdateListener(new SceneManager.OnSceneUpdatedListener() {
            @Override public void onScenesUpdated() { }
            @Override public void onSceneDeleteResponse(boolean succeeded) { }
            @Override public void onSceneEditResponse(boolean succeeded) { }
            @Override public void onSceneCreateResponse(boolean succeeded) { if (succeeded) created.incrementAndGet(); }
        });
        save(scene("Evening", "d073d5000001", 30f));
        // Only successful create responses are counted, so a failed save cannot satisfy this.
        eventually(() -> created.get() == 1 && client.getScenes().size() == 1);
    }

    @Test
    public void schedulesAreSavedLoadedChangedAndDeleted() throws Exception {
        client.saveSchedule(schedule("Wake up", "d073d5000001"));
        eventually(() -> account.schedules.size() == 1);
        client.saveSchedule(schedule("Lights out", "d073d5000002"));
        eventually(() -> account.schedules.size() == 2 && client.getSchedules().size() == 2);

        // The reload replaces the local schedules when its answer comes, so it is awaited
        AtomicInteger loads = new AtomicInteger();
        client.addScheduleUpdateListener(new ScheduleManager.OnScheduleUpdatedListener() {
            @Override public void onSchedulesUpdated() { loads.incrementAndGet(); }
            @Override public void onScheduleEditResponse(boolean success) { }
            @Override public void onScheduleCreateResponse(boolean success) { }
            @Override public void onScheduleDeleteResponse(boolean success) { }
        });
        // Unlike loadScenes, this takes no scheduler.
        client.loadSchedules();
        eventually(() -> loads.get() > 0 && client.getSchedules().size() == 2);

        Schedule wakeUp = client.getSchedules().stream().filter(s -> "Wake up".equals(s.getLabel())).findFirst().get();
        wakeUp.setLabel("Rise and shine");
        // Saving a schedule taken from getSchedules edits it. The delete below leaves exactly one,
        // so no third schedule was created.
        client.saveSchedule(wakeUp);
        eventually(() -> account.schedules.values().stream().anyMatch(s -> s.get("label").getAsString().equals("Rise and shine")));

        client.deleteSchedule(wakeUp);
        eventually(() -> account.schedules.size() == 1 && client.getSchedules().size() == 1);
        assertEquals("Lights out", client.getSchedules().iterator().next().getLabel());
    }

    @Test
    public void anEditedDayDuskScheduleStaysOutOfTheOrdinarySchedules() throws Exception {
        Schedule wakeUp = wakeUpDayDusk("Wake up", "d073d5000001");
        client.saveSchedule(wakeUp);
        eventually(() -> client.getDayDuskSchedules().size() == 1);

        Schedule held = client.getDayDuskSchedules().iterator().next();
        held.setLabel("Rise and shine");
        client.saveSchedule(held);
        eventually(() -> account.schedules.values().stream().anyMatch(s -> s.get("label").getAsString().equals("Rise and shine")));
        // Once edited, the day/dusk schedule must still not appear among the ordinary schedules.
        assertEquals(0, client.getSchedules().size());
    }

    @Test
    public void ofTwoDayDuskSchedulesForOneLightAndSegmentTheNewerStays() throws Exception {
        Schedule wakeUp = wakeUpDayDusk("Wake up", "d073d5000001");
        client.saveSchedule(wakeUp);
        eventually(() -> client.getDayDuskSchedules().size() == 1);
        Thread.sleep(1100); // the cloud stamps updated_at in whole seconds

        // keeping one of the two deletes the other in the cloud
        AtomicInteger deletes = new AtomicInteger();
        client.addScheduleUpdateListener(new ScheduleManager.OnScheduleUpdatedListener() {
            @Override public void onSchedulesUpdated() { }
            @Override public void onScheduleEditResponse(boolean success) { }
            @Override public void onScheduleCreateResponse(boolean success) { }
            @Override public void onScheduleDeleteResponse(boolean success) { deletes.incrementAndGet(); }
        });
        Schedule riseAndShine = wakeUpDayDusk("Rise and shine", "d073d5000001");
        client.saveSchedule(riseAndShine);
        // Waits for the cloud delete of the older schedule, then for one schedule left in the
        // account and one in the client.
        eventually(() -> deletes.get() > 0 && account.schedules.size() == 1 && client.getDayDuskSchedules().size() == 1);
        // The survivor in the cloud is the newer save, not the first one.
        assertEquals("Rise and shine", account.schedules.values().iterator().next().get("label").getAsString());
        assertEquals("Rise and shine", client.getDayDuskSchedules().iterator().next().getLabel());
    }
}
