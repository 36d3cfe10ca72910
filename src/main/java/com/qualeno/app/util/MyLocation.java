/*
 * Obtains one location fix for a caller. requestLocation starts updates on each enabled GPS or
 * network provider and a one-second timer. The first listener to receive a fix cancels the timer,
 * reports that fix and removes both listeners. If the timer fires first, it removes the listeners
 * and reports the newer last-known location, or null. The manager, timer, callback and provider
 * flags are instance state, so a new request overwrites those of the previous one.
 */
package com.qualeno.app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation {
    /**
     * Created anew by each successful request; cancelled by whichever listener reports first.
     */
    Timer timer;
    LocationManager locationManager;
    LocationResult locationResult;
    /**
     * Set by requestLocation and read by GetLastLocation. If a provider query throws, the flag
     * keeps its previous value.
     */
    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    public abstract static class LocationResult {
        public abstract void onLocationFound(Location location);
    }

    LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Cancelling first stops the fallback timer from reporting a second result.
            timer.cancel();
            locationResult.onLocationFound(location);
            try {
                locationManager.removeUpdates(this);
                // Both listeners are removed so no further fix reaches the callback; a
                // SecurityException here is ignored.
                locationManager.removeUpdates(networkListener);
            } catch (SecurityException e) { /* User denied permission for this */ }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override
        public void onProviderEnabled(String provider) { }
        @Override
        public void onProviderDisabled(String provider) { }
    };

    LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            timer.cancel();
            locationResult.onLocationFound(location);
            try {
                locationManager.removeUpdates(this);
                locationManager.removeUpdates(gpsListener);
            } catch (SecurityException e) { /* User denied permission for this */ }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    };

    public boolean requestLocation(Context context, LocationResult locationResult) {
        boolean result;
        // Only fine location is checked, and only on API 23 and up; below that, permissions are
        // granted at install.
        if ((Build.VERSION.SDK_INT >= 23) &&
            (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                 != PackageManager.PERMISSION_GRANTED)) {
            // The user has blocked this permission, so don't bother.
            result = false;
        } else {
            this.locationResult = locationResult;
            // The LocationManager is looked up once and reused by later requests.
            if (locationManager == null) {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }
            // Exceptions will be thrown if provider is not permitted.
            try {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) { }

            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) { }

            // Don't start listeners if no provider is enabled
            if (gpsEnabled || networkEnabled) {
                result = true;
                if (gpsEnabled) {
                    // Zero minimum time and distance ask for updates as soon as any are available,
                    // since only the first one is used.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
                }
                if (networkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
                }
                timer = new Timer();
                // The fallback runs on the Timer's own thread after 1000 ms, so the callback may
                // arrive on that thread.
                timer.schedule(new GetLastLocation(), 1000);
            } else {
                result = false;
            }
        }
        return result;
    }

    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            Location gpsLoc = null;
            Location netLoc = null;
            try {
                // Listeners are removed before reading cached fixes, so a late update cannot
                // report after this fallback.
                locationManager.removeUpdates(gpsListener);
                locationManager.removeUpdates(networkListener);

                if (gpsEnabled) gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (networkEnabled) netLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException e) { /* User denied permission */ }

            // If there are both values, use the latest one
            if (gpsLoc!=null && netLoc!=null) {
                // The newer fix by getTime wins; on equal times the network location is used.
                if(gpsLoc.getTime() > netLoc.getTime())
                    locationResult.onLocationFound(gpsLoc);
                else
                    locationResult.onLocationFound(netLoc);
            } else if(gpsLoc != null) {
                locationResult.onLocationFound(gpsLoc);
            } else if(netLoc != null) {
                locationResult.onLocationFound(netLoc);
            } else {
                // Null tells the caller that neither provider had any location.
                locationResult.onLocationFound(null);
            }
        }
    };
}
