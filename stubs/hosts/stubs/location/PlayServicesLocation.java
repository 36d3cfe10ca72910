/*
 * Robolectric shadows over Google Play services classes share one static phone position, its
 * geofences, the pending one-shot listeners and the tracked location clients, all under the class
 * lock, and the Geofencing resetter restores them between tests. The Geofence builder shadow
 * records each circle so that Fence can test containment. moveTo flips each fence's inside flag
 * under the lock but sends the PendingIntents outside it, and it drops a fence whose intent is
 * cancelled.
 */
package stubs.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stands in for the location part of Google Play services, the device's host app, which the host
 * has not: Robolectric shadows (registered in src/test/resources/robolectric.properties), written
 * from the app's callers (GeofenceService, SceneInformationFragment). Play services is present
 * (isGooglePlayServicesAvailable answers SUCCESS); a GoogleApiClient built with LocationServices.API
 * connects at once (onConnected) and disconnects; FusedLocationApi (play-services-location 17.0.0
 * puts its class zzq there) gives the phone's position, fresh and accurate, as the last location and
 * as one update; GeofencingApi (its class zzaf) adds and removes the geofences of a PendingIntent
 * and answers success. The phone's position is held here: moveTo (for the host's part and the
 * tests) sends each registered geofence's PendingIntent an enter or exit event, in the extras that
 * GeofencingEvent.fromIntent reads, when the phone crosses its circle. Clients of other APIs (the
 * wearable one) behave as the library makes them.
 */
public final class PlayServicesLocation {
    /** Where the phone is at the start. */
    public static final double HOME_LATITUDE = 51.5007, HOME_LONGITUDE = -0.1246;

    private static double latitude = HOME_LATITUDE, longitude = HOME_LONGITUDE;
    private static final List<Fence> fences = new ArrayList<>();
    private static final List<LocationListener> listeners = new ArrayList<>();
    /** The circle of each geofence that Geofence.Builder made (the geofence itself holds it privately). */
    private static final Map<Geofence, double[]> circles = Collections.synchronizedMap(new IdentityHashMap<>());
    /** The clients built for the location API, with their connection callbacks. */
    private static final Map<GoogleApiClient, List<GoogleApiClient.ConnectionCallbacks>> locationClients = Collections.synchronizedMap(new IdentityHashMap<>());

    private PlayServicesLocation() {
    }

    private static final class Fence {
        final Geofence geofence;
        final double[] circle;
        final PendingIntent target;
        boolean inside;

        Fence(Geofence geofence, PendingIntent target) {
            this.geofence = geofence;
            this.circle = circles.get(geofence);
            this.target = target;
            this.inside = contains();
        }

        boolean contains() {
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, circle[0], circle[1], distance);
            return distance[0] <= circle[2];
        }
    }

    /** The phone's position now, as a fresh fix accurate to 5 m. */
    public static synchronized Location fix() {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The phone moves here: each geofence that it enters or leaves sends its event. */
    public static void moveTo(double newLatitude, double newLongitude) {
        List<Fence> crossed = new ArrayList<>();
        synchronized (PlayServicesLocation.class) {
            latitude = newLatitude;
            longitude = newLongitude;
            // Every crossing sends an event, whatever transition types or expiration the geofence
            // was built with, where the real service reports only the requested types and drops
            // expired geofences.
            for (Fence fence : fences)
                if (fence.inside != fence.contains()) {
                    fence.inside = !fence.inside;
                    crossed.add(fence);
                }
        }
        for (Fence fence : crossed) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) fence.geofence).writeToParcel(parcel, 0);
            Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", fence.inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra("com.google.android.location.intent.extra.geofence_list", new ArrayList<>(Collections.singletonList(parcel.marshall())))
                .putExtra("com.google.android.location.intent.extra.triggering_location", fix());
            parcel.recycle();
            try {
                fence.target.send(RuntimeEnvironment.getApplication(), 0, event);
            } catch (PendingIntent.CanceledException e) {
                synchronized (PlayServicesLocation.class) {
                    fences.remove(fence);
                }
            }
        }
    }

    private static PendingResult<Status> success() {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implements(value = GooglePlayServicesUtil.class, isInAndroidSdk = false)
    public static class Availability {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // Always SUCCESS, whatever the device, where the real GooglePlayServicesUtil reports
            // missing, disabled or outdated services with other codes.
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
    public static class ClientBuilder {
        @RealObject private GoogleApiClient.Builder real;
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
        private boolean location;

        @Implementation
        protected GoogleApiClient.Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            location |= api == LocationServices.API;
            return reflector(BuilderReflector.class, real).addApi(api);
        }

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
            callbacks.add(listener);
            return reflector(BuilderReflector.class, real).addConnectionCallbacks(listener);
        }

        @Implementation
        protected GoogleApiClient build() {
            GoogleApiClient client = reflector(BuilderReflector.class, real).build();
            if (location) locationClients.put(client, callbacks);
            return client;
        }
    }

    @ForType(GoogleApiClient.Builder.class)
    interface BuilderReflector {
        @Direct
        GoogleApiClient.Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api);

        @Direct
        GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener);

        @Direct
        GoogleApiClient build();
    }

    /** The client that the builder makes (play-services-base 17's zaaw): one of the location API is connected from connect to disconnect. */
    @Implements(className = "com.google.android.gms.common.api.internal.zaaw", isInAndroidSdk = false)
    public static class Client {
        @RealObject private GoogleApiClient real;
        private volatile boolean connected;

        @Implementation
        protected void connect() {
            List<GoogleApiClient.ConnectionCallbacks> callbacks = locationClients.get(real);
            if (callbacks == null) {
                reflector(ClientReflector.class, real).connect();
                return;
            }
            // A location client never reaches Play services here: connect only sets the flag and
            // posts onConnected, so a connection failure or suspension is never reported, where
            // the real client can report both.
            connected = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (GoogleApiClient.ConnectionCallbacks callback : callbacks) callback.onConnected(new Bundle());
            });
        }

        @Implementation
        protected void disconnect() {
            if (locationClients.containsKey(real)) connected = false;
            else reflector(ClientReflector.class, real).disconnect();
        }

        @Implementation
        protected boolean isConnected() {
            return locationClients.containsKey(real) ? connected : reflector(ClientReflector.class, real).isConnected();
        }
    }

    @ForType(className = "com.google.android.gms.common.api.internal.zaaw")
    interface ClientReflector {
        @Direct
        void connect();

        @Direct
        void disconnect();

        @Direct
        boolean isConnected();
    }

    @Implements(className = "com.google.android.gms.internal.location.zzq", isInAndroidSdk = false)
    public static class FusedLocation {
        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            // Neither the client nor its connection is checked, and a fix is always given, where
            // the real API can return null when no location is known.
            return fix();
        }

        /** One update, the phone's position, unless removed first. */
        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            // The request's interval and priority are ignored and one update follows, where the
            // real API keeps delivering updates at the requested interval until they are removed.
            synchronized (PlayServicesLocation.class) {
                listeners.add(listener);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                boolean requested;
                synchronized (PlayServicesLocation.class) {
                    requested = listeners.remove(listener);
                }
                if (requested) listener.onLocationChanged(fix());
            });
            return success();
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            synchronized (PlayServicesLocation.class) {
                listeners.remove(listener);
            }
            return success();
        }
    }

    @Implements(className = "com.google.android.gms.internal.location.zzaf", isInAndroidSdk = false)
    public static class Geofencing {
        /** A geofence replaces the one of the same request id. */
        @Implementation
        protected PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent target) {
            synchronized (PlayServicesLocation.class) {
                for (Geofence geofence : geofences) {
                    fences.removeIf(fence -> fence.geofence.getRequestId().equals(geofence.getRequestId()));
                    fences.add(new Fence(geofence, target));
                }
            }
            return success();
        }

        @Implementation
        protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent target) {
            synchronized (PlayServicesLocation.class) {
                fences.removeIf(fence -> fence.target.equals(target));
            }
            return success();
        }

        @Resetter
        public static void reset() {
            synchronized (PlayServicesLocation.class) {
                latitude = HOME_LATITUDE;
                longitude = HOME_LONGITUDE;
                fences.clear();
                listeners.clear();
            }
            circles.clear();
            locationClients.clear();
        }
    }

    @Implements(value = Geofence.Builder.class, isInAndroidSdk = false)
    public static class GeofenceBuilder {
        @RealObject private Geofence.Builder real;
        private double[] circle;

        @Implementation
        protected Geofence.Builder setCircularRegion(double latitude, double longitude, float radius) {
            circle = new double[] {latitude, longitude, radius};
            return reflector(GeofenceBuilderReflector.class, real).setCircularRegion(latitude, longitude, radius);
        }

        @Implementation
        protected Geofence build() {
            Geofence geofence = reflector(GeofenceBuilderReflector.class, real).build();
            circles.put(geofence, circle);
            return geofence;
        }
    }

    @ForType(Geofence.Builder.class)
    interface GeofenceBuilderReflector {
        @Direct
        Geofence.Builder setCircularRegion(double latitude, double longitude, float radius);

        @Direct
        Geofence build();
    }
}
