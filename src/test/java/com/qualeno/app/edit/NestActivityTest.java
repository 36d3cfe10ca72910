/*
 * Opens the activity the way the dashboard does, with the web endpoint stored in the default
 * shared preferences and a fresh location id passed as an intent extra. It then checks the
 * activity's WebView through its Robolectric shadow. openNest runs before each test, so every test
 * starts with the page loaded and with the WebView and its shadow held in fields. The tests call
 * the WebView's client callbacks directly: URL overrides for the callback scheme, and a JavaScript
 * confirm dialog.
 */
package com.qualeno.app.edit;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.qualeno.core.auth.DefaultConfigurationStore;
import com.qualeno.core.entity.LUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Nest page, opened as the dashboard's Nest tile opens it, at nest_endpoint on this machine. */
@RunWith(RobolectricTestRunner.class)
public class NestActivityTest {
    private static final String ENDPOINT = "http://127.0.0.1:8765/webview/v1";
    /**
     * A new unique id is made for each test instance; the first test expects its toString form to
     * be echoed back inside the JavaScript answer.
     */
    private final LUID location = LUID.createUniqueLUID();
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void openNest() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the endpoint is stored before the activity is built and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DefaultConfigurationStore.Companion.getNestEndpointKey(), ENDPOINT).commit();
        NestActivity activity = Robolectric.buildActivity(NestActivity.class,
                new Intent(app, NestActivity.class).putExtra(NestActivity.EXTRA_LOCATION, location.toString())).setup().get();
        // The WebView is taken as the first child of the content frame, so the activity must make
        // it its top-level content view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = shadowOf(webView);
    }

    @Test
    public void opensAtTheEndpointAndAnswersTheLocationCallback() {
        assertEquals(ENDPOINT, page.getLastLoadedUrl());
        assertEquals("en", page.getLastAdditionalHttpHeaders().get("Accept-Language"));

        // Returning true means the callback URL was consumed; callback_id 7 must come back quoted
        // as the first argument of the ack call, followed by the location id.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "lifx-callback://nest/get_location_id?callback_id=7"));
        assertEquals("javascript: if (window.lifx && window.lifx.ack)  { window.lifx.ack(\"7\", \"" + location + "\"); };",
                page.getLastLoadedUrl());
    }

    @Test
    public void ignoresCallbacksFromPagesOutsideTheEndpoint() {
        webView.loadUrl("http://127.0.0.1:8766/other");
        // Once a page from another port is loaded, the callback is still consumed but nothing is
        // loaded in answer, so the last URL stays the other page.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "lifx-callback://nest/get_location_id?callback_id=8"));
        assertEquals("http://127.0.0.1:8766/other", page.getLastLoadedUrl());
    }

    @Test
    public void aConfirmDismissedWithBackAnswersThePage() {
        JsResult result = new JsResult(r -> { });
        assertTrue(page.getWebChromeClient().onJsConfirm(webView, ENDPOINT, "Remove this thermostat?", result));
        // the back button
        ShadowDialog.getLatestDialog().cancel();
        // The cancel is handled through the main looper; idling it runs that work before the
        // result is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());
    }
}
