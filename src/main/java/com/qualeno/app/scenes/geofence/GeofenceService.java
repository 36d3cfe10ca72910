/*
 * Runs as a started service that registers enter and exit geofences with Google Play services for
 * each enabled scene geofence kept by GeofenceManager. On the first activation it builds and
 * connects a GoogleApiClient, and onConnected starts registerGeofences. If any enabled fence lacks
 * a location, resolveLocation looks for a fresh fix, either cached, the fused last location or a
 * one-shot update. A one-minute handler timeout caps that wait. Once every fence has coordinates,
 * the old geofences behind the shared PendingIntent are removed and new ones are added, and the
 * add result stops the service. The static helpers let an Activity check whether GPS and Play
 * services are usable and show the matching error dialog.
 */
package com.qualeno.app.scenes.geofence;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.R;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GeofenceService extends Service implements Handler.Callback,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback, LocationListener {
    /**
     * Stays null until the first activating start, and is built and connected only once; later
     * starts reuse it and only act while it is connected.
     */
    private GoogleApiClient googleApiClient;
    private Handler handler;
    /**
     * Tracks whether a one-shot fused location request is outstanding, so setLocationUpdates
     * issues a request or removal only when the state really changes.
     */
    private boolean locationUpdatesActive;
    /**
     * The most recent fix that passed isFreshLocation, reused by resolveLocation while it is under
     * five minutes old.
     */
    private Location lastLocation;
    private GeofenceManager geofenceManager;

    @Override
    public IBinder onBind(Intent intent) {
        // The returned Binder exposes no methods, so binding gives callers no handle on the
        // service's state.
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is bound to the thread running onCreate, the main thread for a service, and
        // sends the delayed timeout message back to handleMessage.
        handler = new Handler(this);
    }

    @Override
    public void onDestroy() {
        // The client is null if no activating start ever happened, so there is nothing to
        // disconnect.
        if (googleApiClient != null)
            googleApiClient.disconnect();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        geofenceManager = GeofenceManager.getInstance(this);
        // A null intent, as a restarted service may receive, is treated the same as
        // ACTION_ACTIVATE; any other action is ignored.
        if (intent == null || GeofenceService.ACTION_ACTIVATE.equals(intent.getAction())) {
            // On the first start, registration waits for onConnected. On later starts, geofences
            // are rebuilt only when the client is connected.
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .build();
                googleApiClient.connect();
            } else if (googleApiClient.isConnected()) {
                // Cancels any pending one-shot location request before rebuilding, so a stale
                // request cannot call resolveLocation again.
                setLocationUpdates(false);
                registerGeofences();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void registerGeofences() {
        List<Geofence> geofenceRequests = new ArrayList<>(1);

        boolean needLocation = false;
        if (geofenceManager.hasEnabledGeofences()) {
            for (LUID id : geofenceManager.getEnabledIds()) {
                GeofenceManager.SceneGeofence fence = geofenceManager.getGeofence(id);
                Geofence geofence = null;
                // A fence without a location leaves geofence null, and one such fence defers the
                // whole registration until a location is resolved.
                if (fence.hasLocation()) {

                    // The request id is the scene id string; the circle has a 200 metre radius,
                    // never expires and reports both entry and exit.
                    geofence = new Geofence.Builder()
                        .setRequestId(fence.sceneId.toString())
                        .setCircularRegion(fence.latitude, fence.longitude, 200f)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build();
                }
                if (geofence == null)
                    needLocation = true;
                else
                    geofenceRequests.add(geofence);
            }
        }

        if (needLocation)
            resolveLocation();
        else {
            // The fixed request code 14872 with FLAG_UPDATE_CURRENT returns the same PendingIntent
            // each time, so removeGeofences clears the previous registrations before the new set
            // is added.
            PendingIntent pending = PendingIntent.getBroadcast(this, 14872, new Intent(this, GeofenceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, pending);
            // Only the add call registers the result callback, so stopSelf runs only after an add;
            // with no geofences the service is not stopped here.
            if (!geofenceRequests.isEmpty())
                LocationServices.GeofencingApi.addGeofences(googleApiClient, geofenceRequests, pending).setResultCallback(this);

        }
    }

    /**
     * Order of preference: the cached fresh lastLocation, then the Location from
     * FusedLocationApi.getLastLocation, then a one-shot update request guarded by a one-minute timeout.
     */
    private void resolveLocation() {
        Location location;
        if (isFreshLocation(lastLocation))
            location = lastLocation;
        else {
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (isFreshLocation(location))
                lastLocation = location;
            else
                location = null;
        }
        if (location != null) {
            // Cancels the pending timeout so a successful fix is not followed by a disabled
            // broadcast.
            handler.removeMessages(MESSAGE_LOCATION_TIMEOUT);
            setLocationUpdates(false);
            // Hands the fix to GeofenceManager, then registerGeofences checks the fences again and
            // either registers them or starts another lookup.
            GeofenceManager.getInstance(this).updateLocation(this, location.getLatitude(), location.getLongitude());
            registerGeofences();
        } else {
            // If no fix arrives within TIME_MIN (60000 ms), handleMessage reports the timeout.
            handler.sendEmptyMessageDelayed(MESSAGE_LOCATION_TIMEOUT, TIME_MIN);
            setLocationUpdates(true);
        }
    }

    private static boolean isFreshLocation(Location location) {
        // A fix counts as fresh only if its accuracy is under 100 m and it is under 300000 ms old;
        // for example, 50 m and 3 minutes passes, while 120 m, or 50 m and 6 minutes (360000 ms),
        // fails.
        return location != null &&
            location.getAccuracy() < ACCEPTABLE_ACCURACY &&
            System.currentTimeMillis() - location.getTime() < ACCEPTABLE_TIME;
    }

    private void setLocationUpdates(boolean enable) {
        // Repeated calls with the same value are no-ops, which keeps request and removal calls
        // paired.
        if (locationUpdatesActive != enable) {
            if (enable) {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setInterval(TIME_SECOND);
                // Asks for a single update at a 1000 ms interval, and the request lapses after
                // 60000 ms if no fix comes.
                locationRequest.setNumUpdates(1);
                locationRequest.setExpirationDuration(TIME_MIN);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            } else
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            locationUpdatesActive = enable;
        }
    }

    @Override
    public final void onResult(Result result) {
        // Stops the service when the add result arrives, whatever its status.
        stopSelf();
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Stale or inaccurate fixes are dropped; a fresh one is cached, and while a request is
        // active resolveLocation picks it up from the cache and shuts the request off.
        if (isFreshLocation(location)) {
            lastLocation = location;
            if (locationUpdatesActive)
                resolveLocation();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_LOCATION_TIMEOUT:
                // On timeout the manager gets NaN coordinates, then ACTION_DISABLED is broadcast
                // with EXTRA_REASON set to REASON_LOCATION_TIMEOUT (2).
                GeofenceManager.getInstance(this).updateLocation(this, Double.NaN, Double.NaN);
                sendBroadcast(new Intent(ACTION_DISABLED)
                    .putExtra(EXTRA_REASON, REASON_LOCATION_TIMEOUT));
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onConnected(Bundle bundle) {
        // On the first start this is where registration begins, since onStartCommand only calls
        // connect.
        registerGeofences();
    }

    @Override
    public final void onConnectionSuspended(int i) {

    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        Timber.e("LocationClient connection failed");
    }

    public static final int REASON_LOCATION_TIMEOUT = 2;
    public static final String EXTRA_REASON = "com.qualeno.app.scenes.geofence.GeofenceService.reason";
    public static final String ACTION_ACTIVATE = "com.qualeno.app.scenes.geofence.GeofenceService.activate";
    public static final String ACTION_DISABLED = "com.qualeno.app.scenes.geofence.GeofenceService.disabled";

    private static final double ACCEPTABLE_ACCURACY = 100d;
    private static final long TIME_SECOND = 1000L;
    /**
     * 60 seconds, used as both the lookup timeout and the request expiry.
     */
    private static final long TIME_MIN = TIME_SECOND * 60L;
    /**
     * Five minutes (300000 ms), the maximum age for a fresh fix.
     */
    private static final long ACCEPTABLE_TIME = TIME_MIN * 5L;
    private static final int MESSAGE_LOCATION_TIMEOUT = 1;
    /**
     * The local status codes are negative, which keeps them apart from the ConnectionResult codes
     * that getLocationStatus may also return.
     */
    private static final int CHECK_LOCATION_GPS_DISABLED = -2;
    private static final int CHECK_LOCATION_UNAVAILABLE = -1;

    /**
     * Returns CHECK_LOCATION_UNAVAILABLE when there is no GPS hardware. Otherwise it returns the
     * code from GooglePlayServicesUtil.isGooglePlayServicesAvailable, or, when that code is SUCCESS,
     * CHECK_LOCATION_GPS_DISABLED if the GPS provider is off.
     */
    public static int getLocationStatus(Context context) {
        int isLocationAvailable;
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
            isLocationAvailable = CHECK_LOCATION_UNAVAILABLE;
        else {
            isLocationAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if(isLocationAvailable == ConnectionResult.SUCCESS) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Play services being available is not enough: a disabled GPS provider is reported
                // as CHECK_LOCATION_GPS_DISABLED.
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    isLocationAvailable = CHECK_LOCATION_GPS_DISABLED;
                else
                    isLocationAvailable = ConnectionResult.SUCCESS;
            }
        }
        return isLocationAvailable;
    }

    /**
     * Takes a value from getLocationStatus. SUCCESS shows nothing, the two local codes show a
     * plain dialog, and any other code goes to GooglePlayServicesUtil.showErrorDialogFragment.
     */
    public static void showLocationError(int pluginResult, Activity context){
        switch(pluginResult){
            case ConnectionResult.SUCCESS:
                return;
            case CHECK_LOCATION_GPS_DISABLED:
            case CHECK_LOCATION_UNAVAILABLE:

                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(R.string.gps_required_text)
                    .setTitle(R.string.gps_required)
                    .setPositiveButton(R.string.ok, null);
                builder.show();
                return;
            default:
                // Any other Play services code gets the library's own resolution dialog, with
                // request code 0.
                GooglePlayServicesUtil.showErrorDialogFragment(pluginResult, context, 0);
        }
    }
}
