/*
 * Each test builds a CloudAuthenticationManager from CloudServices over a StandInCloud
 * configuration and keeps StandInCloud.cloud() to inspect its accounts. Every call is finished
 * with await(), and its result is read as a success flag or a CloudError code: 401 for a wrong
 * password and 400 for an empty email or password.
 */
package com.qualeno.core.cloud;

import com.qualeno.core.auth.CloudAuthenticationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-up, sign-in and password reset through CloudAuthenticationManager, as CloudServices builds
 * it for the Client, against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAuthenticationTest {
    private CloudStandIn cloud;
    private CloudAuthenticationManager auth;

    @Before
    public void setUp() throws Exception {
        cloud = StandInCloud.cloud();
        auth = new CloudServices(new StandInCloud(), () -> { }).getAuthenticationManager();
    }

    @Test
    public void signUpThenSignIn() {
        assertTrue(auth.signUp("ada@example.com", "lovelace", true, false).await().isSuccess());

        // A null error means the sign-in worked; the manager then reports the email and the
        // account uuid that the server stores.
        assertNull(auth.authenticate("ada@example.com", "lovelace").await().getError());
        assertEquals("ada@example.com", auth.getEmailAddress());
        // toStringWithDashes gives the same form as the server's uuid string.
        assertEquals(cloud.account("ada@example.com").uuid, auth.getAccountID().toStringWithDashes());
    }

    @Test
    public void wrongPasswordIsRefused() {
        auth.signUp("grace@example.com", "hopper", true, false).await();

        CloudError error = auth.authenticate("grace@example.com", "cobol").await().getError();

        assertEquals(401, error.code);
        // A refused password comes back as a server answer with a code, not as a thrown failure,
        // so throwable is null.
        assertNull(error.throwable);
    }

    @Test
    public void emptyFieldIsRefused() {
        // Both calls are refused with 400 before any account matters, so no sign-up is needed.
        assertEquals(400, auth.authenticate("", "secret").await().getError().code);
        assertEquals(400, auth.authenticate("alan@example.com", "").await().getError().code);
    }

    @Test
    public void forgotPasswordAnswers() {
        auth.signUp("edsger@example.com", "dijkstra", true, false).await();

        assertTrue(auth.resetPassword("edsger@example.com").await().isSuccess());
        // The server's account records that a reset was sent.
        assertTrue(cloud.account("edsger@example.com").passwordResetSent);
    }
}
