/*
 * Hosts a WebView page from a configurable endpoint and answers requests the page makes by
 * navigating to lifx-callback URLs. onCreate enables JavaScript and DOM storage, reads the
 * required location LUID from the intent and loads the stored token. On a fresh start it loads the
 * endpoint with User-Agent and Accept-Language headers; otherwise it restores the saved WebView
 * state. NestWebClient intercepts callback URLs, checks that the current page is on the endpoint's
 * scheme, host and port, and passes them to handleCallback, which replies through invokeJsCallback
 * by running JavaScript that calls window.lifx functions with escaped arguments. The loading flag
 * set by page events governs back navigation.
 */
package com.qualeno.app.edit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.auth.DefaultConfigurationStore;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.util.NetworkUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import timber.log.Timber;

public class NestActivity extends AppCompatActivity {

    /**
     * Intent extra that carries the location LUID as a string; onCreate throws
     * IllegalArgumentException when it is missing.
     */
    public static final String EXTRA_LOCATION = NestActivity.class.getName() + ".location";

    /**
     * The first entry is the fallback Accept-Language when the device language is not listed.
     */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en", "fr");

    private class NestWebClient extends WebViewClient {

        /**
         * Page start and finish toggle both the progress indicator and the loading flag read by
         * goBackIfPossible.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            setLoading(false);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            setLoading(true);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Any load error shows a toast and leaves the screen through exitNest.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Toast.makeText(NestActivity.this, R.string.nest_error_unavailable, Toast.LENGTH_SHORT).show();
            exitNest();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri;
            uri = Uri.parse(url);
            boolean handled;
            // Callback URLs are always consumed, so the WebView never tries to load them, but they
            // are acted on only while the page shown is on the endpoint.
            if ("lifx-callback".equals(uri.getScheme())) {
                if (isNestPage(view.getUrl())) {
                    handleCallback(uri);
                } else {
                    Timber.w("Ignoring callback from page outside the Nest endpoint: %s", view.getUrl());
                }
                handled = true;
            } else {
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }
    }

    private class NestWebChromeClient extends WebChromeClient {

        /**
         * Shows a JavaScript confirm() as a native dialog: OK confirms, while Cancel or dismissing
         * the dialog cancels, so the page's call always gets an answer. Returning true tells the
         * WebView that the app is handling the prompt.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            DialogInterface.OnClickListener onButtonClick;
            onButtonClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            result.confirm();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            result.cancel();
                            break;
                    }
                }
            };
            new AlertDialog.Builder(view.getContext())
                    .setTitle(getTitle())
                    .setMessage(message)
                    .setNegativeButton(R.string.cancel, onButtonClick)
                    .setPositiveButton(R.string.ok, onButtonClick)
                    .show()
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });
            return true;
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ViewUtil.setupActionBar(this);

        setProgressBarIndeterminate(true);
        setProgressBarIndeterminateVisibility(false);

        webView = new WebView(this);
        NestWebClient client = new NestWebClient();
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new NestWebChromeClient());

        WebSettings settings;
        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Clearing the cache makes each visit fetch the pages anew.
        webView.clearCache(true);
        setContentView(webView);

        try {
            // Either exception from building the LUID is rethrown as IllegalArgumentException
            // naming the required extra.
            locationId = new LUID(getIntent().getStringExtra(EXTRA_LOCATION));
        } catch(NoSuchElementException | NullPointerException e) {
            throw new IllegalArgumentException(String.format("%1$s must have a location LUID in %1$s.EXTRA_LOCATION", NestActivity.class.getSimpleName()), e);
        }

        loadToken();

        // Only a fresh start sends the custom headers; a recreated activity resumes the WebView's
        // saved history instead.
        if (savedInstanceState == null) {
            Map<String, String> headers = new ArrayMap<>();
            // Example: a normal-size screen produces "Android/normal" followed by the OS release
            // in the header.
            headers.put("User-Agent", String.format("ACME (Android/%s %s) v3.10.0", getScreenSizeName(), Build.VERSION.RELEASE));
            String language = Locale.getDefault().getLanguage();
            // Example: a device language of "de" is not in the list, so "en" is sent.
            headers.put("Accept-Language", SUPPORTED_LANGUAGES.contains(language) ? language : SUPPORTED_LANGUAGES.get(0));
            webView.loadUrl(getNestEndpoint(), headers);
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * Reads the endpoint from the default shared preferences; a missing or empty value falls back
     * to the default endpoint.
     */
    private String getNestEndpoint() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String nestDomain = sharedPreferences.getString(DefaultConfigurationStore.Companion.getNestEndpointKey(), DefaultConfigurationStore.Companion.getDefaultNestEndpoint());
        if (nestDomain.length() == 0) {
            nestDomain = DefaultConfigurationStore.Companion.getDefaultNestEndpoint();
        }
        return nestDomain;
    }

    /**
     * Scheme and host are compared without regard to case, and the ports must be equal; a URL
     * without an explicit port gives -1, so two URLs that both omit the port match. A null URL
     * never matches.
     */
    private boolean isNestPage(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri endpoint = Uri.parse(getNestEndpoint());
        return page.getScheme() != null
                && page.getScheme().equalsIgnoreCase(endpoint.getScheme())
                && page.getHost() != null
                && page.getHost().equalsIgnoreCase(endpoint.getHost())
                && page.getPort() == endpoint.getPort();
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || c == ' ') {
                builder.append(c);
            } else {
                builder.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }

    /**
     * Leaves token unchanged when no credentials are stored; handleCallback calls this again on
     * demand.
     */
    private void loadToken() {
        TokenCredentials credentials;
        credentials = AndroidCloudConfiguration.loadCredentials(this);
        if (credentials != null) {
            token = credentials.getToken();
        }
    }

    private String getScreenSizeName() {
        String name;
        // Masks screenLayout down to its size bits; an undefined or unknown size is reported as
        // "normal".
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                name = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                name = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                name = "xlarge";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            default:
                name = "normal";
                break;
        }
        return name;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history so that onCreate can restore it instead of reloading the
        // endpoint.
        webView.saveState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The action bar's Up button behaves like Back, stepping back through the web history
            // first.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        if (!goBackIfPossible()) {
            super.onBackPressed();
        }
    }

    /**
     * Does not step back while a page is loading, so Back then falls through to the activity and
     * closes it.
     */
    private boolean goBackIfPossible() {
        boolean success = false;
        if (!loading && webView.canGoBack()) {
            webView.goBack();
            success = true;
        }
        return success;
    }

    /**
     * Stops any load in progress before navigating up to this activity's declared parent.
     */
    private void exitNest() {
        webView.stopLoading();
        NavUtils.navigateUpFromSameTask(NestActivity.this);
    }

    void setLoading(boolean loading) {
        this.loading = loading;
        setProgressBarIndeterminateVisibility(loading);
    }

    /**
     * Dispatches on the URL path, and each reply passes callback_id back as its first argument.
     */
    void handleCallback(Uri uri) {

        String callbackId;
        callbackId = uri.getQueryParameter("callback_id");

        String action;
        action = uri.getPath();

        switch (action) {
            case "/get_access_token":
                // The token is reloaded if it is missing; if it is still missing, no ack is sent
                // at all.
                if (token == null) {
                    loadToken();
                }
                if (token != null) {
                    invokeJsCallback("ack", callbackId, token);
                }
                break;
            case "/get_location_id":
                invokeJsCallback("ack", callbackId, locationId.toString());
                break;
            case "/set_navigation_info":
                setTitle(uri.getQueryParameter("title"));
                // Acknowledged with only the callback id.
                invokeJsCallback("ack", callbackId);
                break;
            case "/dismiss":
                exitNest();
                break;
            case "/external":
                String urlString = uri.getQueryParameter("url");
                // Only URLs beginning with "http", which includes https, are opened, and they open
                // in a new task.
                if (urlString != null && urlString.startsWith("http")) {
                    NetworkUtil.INSTANCE.openUrl(this, urlString, Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                break;
            default:
                // Unknown paths are logged and get no reply.
                Timber.w("Unknown Callback: %s", uri);
        }
    }

    private void invokeJsCallback(String action, String... args) {
        String[] escapedArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            escapedArgs[i] = escapeJsString(args[i]);
        }
        String invocation = "javascript: if (window.lifx && window.lifx." + action + ")  { window.lifx." + action + "(\"" + TextUtils.join("\", \"", escapedArgs) + "\"); };";
        webView.loadUrl(invocation);
    }

    private WebView webView;
    /**
     * True between onPageStarted and onPageFinished.
     */
    private boolean loading;
    /**
     * Null until stored credentials are found.
     */
    private String token;

    /**
     * Set in onCreate from the intent extra and sent in reply to /get_location_id.
     */
    private LUID locationId;
}
