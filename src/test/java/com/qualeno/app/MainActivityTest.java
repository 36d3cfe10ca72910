package com.qualeno.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

/** The launcher against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void signedInTheDashboardShowsTheBulbs() throws Exception {
        try (MainHost host = new MainHost(2)) {
            assertNotNull(host.main.get().getSupportFragmentManager().findFragmentByTag("grid_fragment"));
        }
    }
}
