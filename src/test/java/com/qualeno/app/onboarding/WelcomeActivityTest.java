/*
 * Runs WelcomeActivity under Robolectric with no bulbs and a LifxService started from an empty
 * intent. Each test opens a form, types into it and clicks its buttons. setUp takes the shared
 * cloud from AppHost, prepares the app, starts the service and launches the activity. Tests that
 * need an existing account create it first through the service's client. Outcomes are read from
 * toasts, the latest alert dialog, the activity's result intent and the credentials
 * AndroidCloudConfiguration stores.
 */
package com.qualeno.app.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.service.AppHost;
import com.qualeno.lifx.service.LifxService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in screens as the program shows them without credentials, against the cloud stand-in:
 * create an account, sign in, the errors the code gives, forgot password.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private CloudStandIn cloud;
    private ServiceController<LifxService> service;
    private ActivityController<WelcomeActivity> screen;
    private WelcomeActivity activity;

    @Before
    public void setUp() throws Exception {
        cloud = AppHost.cloud();
        // Null: these screens need no bulbs on the network.
        AppHost.setUp(null);
        // An empty Intent starts LifxService without the discovery extra that the other screen
        // tests pass.
        service = AppHost.startService(new Intent());
        screen = Robolectric.buildActivity(WelcomeActivity.class).setup();
        activity = screen.get();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Opening a form must leave exactly one fragment in the support manager, and that fragment's
     * view is returned. If a second fragment were added, the size would never equal 1 and the wait
     * would not succeed.
     */
    private View open(int button) throws Exception {
        activity.findViewById(button).performClick();
        AppHost.waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 1);
        return activity.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private static void type(View form, String email, String password) {
        ((EditText) form.findViewById(R.id.email_field)).setText(email);
        ((EditText) form.findViewById(R.id.password_field)).setText(password);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void createAnAccount() throws Exception {
        View form = open(R.id.btn_register);
        type(form, "mary@example.com", "somerville");
        // The terms box is ticked before register is pressed.
        form.findViewById(R.id.register_terms).performClick();
        form.findViewById(R.id.btn_register).performClick();

        AppHost.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("user_registered", false));
        // The stored credentials must carry the UUID the cloud gave the new account.
        assertEquals(cloud.account("mary@example.com").uuid, AndroidCloudConfiguration.loadCredentials(activity).getUUID());
    }

    @Test
    public void signIn() throws Exception {
        service.get().getClient().getAuthenticationManager().signUp("ada@example.com", "lovelace", true, false).await();
        // The sign-up above leaves this account's credentials stored, so they are cleared and the
        // screen has to sign in from nothing. The wrong-password step relies on this, since it
        // asserts that no credentials are stored.
        AndroidCloudConfiguration.clearStoredData(activity);
        View form = open(R.id.btn_sign_in);

        // Each empty field is refused with its own toast, read right after the click with no wait.
        type(form, "", "lovelace");
        form.findViewById(R.id.btn_sign_in).performClick();
        assertEquals(activity.getString(R.string.onboard_login_no_email), toast());

        type(form, "ada@example.com", "");
        form.findViewById(R.id.btn_sign_in).performClick();
        assertEquals(activity.getString(R.string.onboard_login_password_empty), toast());

        type(form, "ada@example.com", "babbage");
        form.findViewById(R.id.btn_sign_in).performClick();
        // the progress dialog is an AlertDialog too
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A wrong password shows the incorrect-password dialog, and still nothing is stored.
        assertEquals(activity.getString(R.string.onboard_incorrect_password_title), shadowOf(dialog).getTitle());
        assertNull(AndroidCloudConfiguration.loadCredentials(activity));
        dialog.dismiss();

        // Same form, now with the right password, after the error dialog is dismissed.
        type(form, "ada@example.com", "lovelace");
        form.findViewById(R.id.btn_sign_in).performClick();
        AppHost.waitFor(activity::isFinishing);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("logged_in", false));
        assertEquals("ada@example.com", AndroidCloudConfiguration.loadCredentials(activity).getEmail());
    }

    @Test
    public void signInEndsWhenThePhoneIsTurnedWhileItRuns() throws Exception {
        service.get().getClient().getAuthenticationManager().signUp("alan@example.com", "turing", true, false).await();
        AndroidCloudConfiguration.clearStoredData(activity);
        View form = open(R.id.btn_sign_in);
        type(form, "alan@example.com", "turing");
        form.findViewById(R.id.btn_sign_in).performClick();

        // Rotation happens while sign-in is still running; the recreated activity must still
        // finish with logged_in set.
        WelcomeActivity recreated = AppHost.turn(screen);
        AppHost.waitFor(recreated::isFinishing);
        assertTrue(shadowOf(recreated).getResultIntent().getBooleanExtra("logged_in", false));
        // Exactly one fragment after recreation, so the form is not added a second time.
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void forgotPassword() throws Exception {
        // Credentials are not cleared here; this path needs only the account to exist in the
        // cloud.
        service.get().getClient().getAuthenticationManager().signUp("grace@example.com", "hopper", true, false).await();
        View form = open(R.id.btn_sign_in);

        // With the email field empty, the link answers with a toast asking for an email.
        form.findViewById(R.id.forgot_password).performClick();
        assertEquals(activity.getString(R.string.sign_in_enter_email), toast());

        type(form, "grace@example.com", "");
        form.findViewById(R.id.forgot_password).performClick();
        // Waits for both the cloud's reset flag and the link being enabled again, so the toast
        // read next belongs to the finished request.
        AppHost.waitFor(() -> cloud.account("grace@example.com").passwordResetSent && form.findViewById(R.id.forgot_password).isEnabled());
        assertEquals(activity.getString(R.string.onboard_login_password_sent_email, "grace@example.com"), toast());
    }
}
