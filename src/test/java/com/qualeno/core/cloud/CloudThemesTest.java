/*
 * Exercises theme data and the colour palette against the shared CloudStandIn. The first test
 * calls UnauthenticatedThemeDataService directly, with the Client's endpoint and a plain
 * OkHttpClient, and its callback copies the result into the Client's unauthenticated theme list.
 * The second test signs a user up, then adds and removes a palette colour through the Client. Both
 * tests poll with eventually, and after each one the Client is disconnected and its single
 * scheduler thread shut down.
 */
package com.qualeno.core.cloud;

import com.qualeno.core.Client;
import com.qualeno.core.model.HSBKColor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import okhttp3.OkHttpClient;
import stubs.cloud.CloudStandIn;

import static com.qualeno.core.cloud.StandInCloud.eventually;
import static org.junit.Assert.assertEquals;

/**
 * Curated themes fetched without an account, as the virtual bulb screen fetches them, and a
 * palette colour added and removed through the Client of a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudThemesTest {
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final Scheduler scheduler = Schedulers.from(thread);
    private CloudStandIn cloud;
    private Client client;

    @Before
    public void setUp() throws Exception {
        cloud = StandInCloud.cloud();
        client = new Client(new StandInCloud(), () -> { }, scheduler);
    }

    @After
    public void disconnect() {
        client.disconnect();
        thread.shutdownNow();
    }

    @Test
    public void curatedThemesLoadWithoutSignIn() throws Exception {
        // The callback fills the Client's list off the test thread, and the test thread polls that
        // list; the lambda returns Unit because the callback is a Kotlin function type.
        new UnauthenticatedThemeDataService(client.getCloudEndpoint(), new OkHttpClient()).getCuratedThemes(scheduler, themes -> {
            client.getUnauthenticatedThemes().addAll(themes);
            return Unit.INSTANCE;
        });

        // Comparing with the size of cloud.curatedThemes waits for the whole list, not just its
        // first theme, before that first entry is checked.
        eventually(() -> client.getUnauthenticatedThemes().size() == cloud.curatedThemes.size());
        assertEquals("Relaxing", client.getUnauthenticatedThemes().get(0).getTitle());
        assertEquals(2, client.getUnauthenticatedThemes().get(0).getColors().size());
    }

    @Test
    public void paletteColourIsAddedAndRemoved() throws Exception {
        String email = "palette@example.com";
        // Here the user is only signed up, not authenticated as well, before the palette calls.
        client.getAuthenticationManager().signUp(email, "secret", true, false).await();
        CloudStandIn.Account account = cloud.account(email);

        client.addColorToPalette(scheduler, new HSBKColor(120f, 1f, 0.75f, 3500));
        eventually(() -> account.palette.size() == 1);
        // The hue reads back as 120, the value passed in, so it is stored without conversion to
        // another range.
        assertEquals(120, account.palette.get(0).getAsJsonObject().get("hue").getAsInt());

        // Removal is by index, and 0 names the only colour just added.
        client.removeColorFromPalette(scheduler, 0);
        eventually(() -> account.palette.size() == 0 && client.getPalette().isEmpty());
    }
}
