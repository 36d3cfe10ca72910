/*
 * Builds and sends authenticated calls to a configurable HTTP API through one shared Volley
 * request queue. Each public operation (listing lights or scenes, powering a light, group or
 * location, activating a scene, posting a colour link) joins an endpoint URL with a path from the
 * private helpers, then hands off to getJsonArray for GET or to sendObjectRequest for requests
 * with a JSON body. Both senders check connectivity, create the static queue on first use, load
 * the stored credentials and attach a Bearer token and a user agent header. Every request gets the
 * same single-attempt, five second retry policy.
 */
package com.qualeno.app.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.qualeno.app.util.ConcurrentVolley;
import com.qualeno.core.auth.DefaultConfigurationStore;
import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.lifx.service.AndroidCloudConfiguration;
import com.qualeno.lifx.util.NetworkUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApiQuery {

    /**
     * Passed to NetworkUtil to build the User-agent header of every request from both senders.
     */
    private static String userAgentName = "Homescreen Widget";
    /**
     * Created on the first send by either sender from the application context rather than the
     * caller's context, then shared by all later calls.
     */
    private static RequestQueue requestQueue = null;
    /** Setting (default preferences) for the colour link service's URL. */
    public static final String COLOR_PERMALINK_URL_KEY = "color_permalink_url";

    /**
     * Reads the endpoint from default preferences and falls back to the configured default both
     * when the key is absent and when the stored value is empty.
     */
    public static String getApiEndpoint(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultValue = DefaultConfigurationStore.Companion.getDefaultHttpApiEndpoint();
        String possibleValue = sharedPref.getString(DefaultConfigurationStore.Companion.getHttpAPIEndpointKey(), defaultValue);
        if (!possibleValue.equals("")) return possibleValue;
        return defaultValue;
    }

    /**
     * The light list arrives as a JSON array through getJsonArray, so the offline and credential
     * checks there apply, and each failure reaches cbError.
     */
    public static void getAllLights(Context context, final Response.Listener<JSONArray> cb, final Response.ErrorListener cbError) {
        String url = getApiEndpoint(context) + getAllLightsPath();
        getJsonArray(context, url, cb, cbError);
    }

    public static void getScenes(Context context, final Response.Listener<JSONArray> cb, final Response.ErrorListener cbError) {
        String url = getApiEndpoint(context) + getScenesPath();
        getJsonArray(context, url, cb, cbError);
    }

    /**
     * Sends PUT to /v1/lights/id:<lightId>/state; for example duration 1.5 and turnOn true give
     * the body {"duration":"1.5","power":"on"}.
     */
    public static void setLightState(Context context, String lightId, float duration, boolean turnOn, final Response.Listener<JSONObject> cb,
                                     final Response.ErrorListener cbError) {
        String url = getApiEndpoint(context) + getLightStatePath(lightId);
        Map<String, Object> params = buildStateParams(duration, turnOn);
        sendObjectRequest(context, Request.Method.PUT, url, params, cb, cbError);
    }

    /**
     * Same body as setLightState, but the selector is group_id: instead of id:.
     */
    public static void setGroupState(Context context, String groupId, float duration, boolean turnOn, final Response.Listener<JSONObject> cb,
                                     final Response.ErrorListener cbError) {
        String url = getApiEndpoint(context) + getGroupStatePath(groupId);
        Map<String, Object> params = buildStateParams(duration, turnOn);
        sendObjectRequest(context, Request.Method.PUT, url, params, cb, cbError);
    }

    /**
     * Same body as setLightState, with a location_id: selector.
     */
    public static void setLocationState(Context context, String locationId, float duration,
                                        boolean turnOn, final Response.Listener<JSONObject> cb, final Response.ErrorListener cbError) {
        String url = getApiEndpoint(context) + getLocationStatePath(locationId);
        Map<String, Object> state = buildStateParams(duration, turnOn);
        sendObjectRequest(context, Request.Method.PUT, url, state, cb, cbError);
    }

    /**
     * Passes a null power so the body carries only the duration; scene activation uses it.
     */
    private static Map<String, Object> buildDurationParams(Float duration) {
        return buildStateParams(duration, null);
    }

    /**
     * Both values are written as strings, not numbers, and a null argument leaves its key out, so
     * two nulls give an empty map and an empty JSON object body.
     */
    private static Map<String, Object> buildStateParams(Float duration, Boolean turnOn) {
        Map<String, Object> params = new HashMap<>();
        if (duration != null) {
            params.put("duration", Float.toString(duration));
        }
        if (turnOn != null) {
            params.put("power", turnOn ? "on" : "off");
        }
        return params;
    }

    /**
     * Sends PUT to /v1/scenes/scene_id:<uuid>/activate with only a duration field.
     */
    public static void activateScene(Context context, String sceneUuid, float duration, final Response.Listener<JSONObject> cb,
                                     final Response.ErrorListener cbError) {
        Map<String, Object> params = buildDurationParams(duration);
        String url = getApiEndpoint(context) + getSceneActivatePath(sceneUuid);

        sendObjectRequest(context, Request.Method.PUT, url, params, cb, cbError);
    }

    private static String getSceneActivatePath(String uuid) {
        return "/v1/scenes/scene_id:" + uuid + "/activate";
    }

    /**
     * Builds {"brightness":..., "color":{...}} with two-decimal strings; a coloured value sends
     * hue and saturation, any other value sends only kelvin. Locale.ENGLISH keeps a dot as the
     * decimal separator whatever the device locale, so brightness 0.5 becomes "0.50".
     */
    public static void setColorPermalink(Context context, HSBKColor currentColor, final Response.Listener<JSONObject> cb,
                                         final Response.ErrorListener cbError) {
        Map<String, Object> colorParams = new HashMap<>();
        Map<String, Object> color = new HashMap<>();
        colorParams.put("brightness", String.format(Locale.ENGLISH, "%.2f", currentColor.getBrightness()));

        if (currentColor.isColored()) {
            color.put("hue", String.format(Locale.ENGLISH, "%.2f", currentColor.getHue()));
            color.put("saturation", String.format(Locale.ENGLISH, "%.2f", currentColor.getSaturation()));
        } else {
            color.put("kelvin", Integer.toString(currentColor.getKelvin()));
        }
        colorParams.put("color", color);

        // The target comes from its own preference key, not from getApiEndpoint, so the API
        // endpoint setting has no effect on this call.
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(COLOR_PERMALINK_URL_KEY, "https://cloud.example/color_permalinks/v1");
        sendObjectRequest(context, Request.Method.POST, url, colorParams, cb, cbError);
    }

    private static String getLightStatePath(String id) {
        return getLightIdPath(id) + "/state";
    }

    private static String getGroupStatePath(String id) {
        return getGroupIdPath(id) + "/state";
    }

    private static String getLocationStatePath(String id) {
        return getLocationIdPath(id) + "/state";
    }

    private static String getAllLightsPath() {
        return "/v1/lights/all";
    }

    public static String getScenesPath() {
        return "/v1/scenes";
    }

    /**
     * Wraps the single id in a set so that single and multi-id paths share one selector format.
     */
    private static String getLightIdPath(String id) {
        Set<String> ids = new HashSet<>();
        ids.add(id);

        return getLightIdsPath(ids);
    }

    /**
     * Gives every id its own id: prefix, separated by commas; {a, b} becomes
     * "/v1/lights/id:a,id:b" in whatever order the set iterates.
     */
    private static String getLightIdsPath(Set<String> ids) {
        return "/v1/lights/id:" + TextUtils.join(",id:", ids);
    }

    private static String getGroupIdPath(String id) {
        return "/v1/lights/group_id:" + id;
    }

    private static String getLocationIdPath(String id) {
        return "/v1/lights/location_id:" + id;
    }



    /**
     * Fetches a JSON array with GET. It returns without sending anything, and without calling cb,
     * when offline or when no credentials or token are stored. Errors are printed. In each of
     * these cases a non-null cbError is called too.
     */
    public static void getJsonArray(final Context context, String url, final Response.Listener<JSONArray> cb, final Response.ErrorListener cbError) {
        // Offline is checked before the queue or credentials are touched; cbError receives a
        // NoConnectionError and cb is never called.
        if (!isNetworkAvailable(context)) {
            if (cbError != null) cbError.onErrorResponse(new NoConnectionError());
            return;
        }
        if (requestQueue == null) {
            requestQueue = ConcurrentVolley.getOrCreateRequestQueue(context.getApplicationContext());
        }

        // A missing credentials object and a missing token are both reported to cbError as
        // AuthFailureError.
        TokenCredentials credentials = AndroidCloudConfiguration.loadCredentials(context);
        if (credentials == null) {
            if (cbError != null) cbError.onErrorResponse(new AuthFailureError());
            return;
        }
        final String token = credentials.getToken();
        if (token == null) {
            if (cbError != null) cbError.onErrorResponse(new AuthFailureError());
            return;
        }

        // Wraps the caller's error listener so that failures are printed and then forwarded;
        // successful responses go straight to cb.
        Response.ErrorListener defaultErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                if (cbError != null) cbError.onErrorResponse(volleyError);
            }
        };

        // The token is captured as final and read by getHeaders, which Volley calls when it sends
        // the request, not when the request is built.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, cb, defaultErrorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                headers.put("Authorization", "Bearer " + token);
                headers.put("User-agent", NetworkUtil.INSTANCE.getUserAgent(context, userAgentName));

                return headers;
            }
        };
        // With zero retries, a request that takes longer than five seconds fails to the error
        // listener after one attempt.
        request.setRetryPolicy(createRetryPolicy());
        requestQueue.add(request);
    }

    /**
     * Returns false when there is no active network, as in airplane mode, and true while a
     * connection is still being set up.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Unlike getJsonArray, the offline, missing-credential and missing-token cases return silently
     * here, with neither cb nor cbError called.
     */
    public static void sendObjectRequest(final Context context, int method, String url, final Map<String, Object> params,
                                         final Response.Listener<JSONObject> cb, Response.ErrorListener cbError) {
        System.out.println("HttpApiQuery.makeObjectQuery");

        if (!isNetworkAvailable(context)) return;
        if (requestQueue == null) {
            requestQueue = ConcurrentVolley.getOrCreateRequestQueue(context.getApplicationContext());
        }

        TokenCredentials credentials = AndroidCloudConfiguration.loadCredentials(context);
        if (credentials == null) {
            return;
        }
        final String token = credentials.getToken();
        if (token == null) {
            return;
        }
        // A null cbError is replaced by a listener that only prints the stack trace, because
        // JsonObjectRequest is given the listener directly.
        if (cbError == null) {
            cbError = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            };
        }

        // Gson serializes the map, including the nested colour map, and the result is parsed again
        // into the JSONObject that JsonObjectRequest takes. If parsing fails, nothing is queued
        // and no callback runs.
        final String finalParams = new Gson().toJson(params);
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(finalParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObj != null) {
            JsonObjectRequest request = new JsonObjectRequest(method, url, jsonObj, cb, cbError) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();

                    headers.put("Authorization", "Bearer " + token);
                    // Unlike the GET path, body requests also declare JSON for both the response
                    // and the request content.
                    headers.put("Accept", "application/json");
                    headers.put("Content-Type", "application/json");
                    headers.put("User-agent", NetworkUtil.INSTANCE.getUserAgent(context, userAgentName));
                    return headers;
                }
            };
            request.setRetryPolicy(createRetryPolicy());
            requestQueue.add(request);
        }
    }

    /**
     * Builds a new policy each time: a 5000 ms timeout and 0 retries, so the backoff multiplier
     * never comes into play.
     */
    private static RetryPolicy createRetryPolicy() {
        int timeout = 5000;

        return new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }
}
