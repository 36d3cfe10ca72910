/*
 * Handles geofencing broadcasts from Google Play services. An error event with code 1000 disables
 * and clears every stored scene geofence, then broadcasts a disabled notice. An enter transition
 * marks each triggering scene as inside its geofence and starts SceneActivationService to apply
 * that scene. An exit transition marks scenes as outside. Each geofence request id is parsed as
 * the scene's LUID, which links the event to GeofenceManager's entries.
 */
package com.qualeno.app.scenes.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.qualeno.app.LifxApplication;
import com.qualeno.app.scenes.SceneActivationService;
import com.qualeno.core.entity.LUID;

import timber.log.Timber;

public class GeofenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Nothing is handled when no event could be read from the intent.
        if (geofencingEvent == null) {
            return;
        }

        // The event carries an error code
        if (geofencingEvent.getErrorCode() != -1) {
            // Only error code 1000 resets stored geofences; any other error code just returns.
            if (geofencingEvent.getErrorCode() == 1000) {
                GeofenceManager geofenceManager = GeofenceManager.getInstance(context);
                for (GeofenceManager.SceneGeofence geofence : geofenceManager.geofences.values()) {
                    geofence.enabled = false;
                    geofence.withinGeofence = true;
                    // Zero coordinates make hasLocation false, so a later updateLocation gives
                    // these geofences a fresh location.
                    geofence.latitude = 0.0;
                    geofence.longitude = 0.0;

                    geofenceManager.saveGeofence(context, geofence);
                }
                context.sendBroadcast(new Intent("com.qualeno.app.scenes.geofence.GeofenceService.disabled")
                        .putExtra("com.qualeno.app.scenes.geofence.GeofenceService.reason", 1));
            }
            return;
        }

        switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                    try {
                        LUID sceneId = new LUID(geofence.getRequestId());
                        // setWithinGeofence returns true only when the stored state changed, so
                        // repeated enter events for a scene already marked inside do not apply the
                        // scene again.
                        if (GeofenceManager.getInstance(context).setWithinGeofence(context, sceneId, true)) {
                            LifxApplication.get(context).trackEvent("Applied Scene", "from", "geofence");
                            context.startService(new Intent(context, SceneActivationService.class)
                                    .setAction("com.qualeno.app.scenes.SceneActivationService.activate")
                                    .putExtra("com.qualeno.app.scenes.SceneActivationService.scene", sceneId.toString()));
                        }
                    } catch (NumberFormatException e) {
                        // If the request id cannot be turned into a LUID, it is logged and
                        // skipped, and the remaining triggering geofences are still handled.
                        Timber.e(e, "Unable to parse scene id from geofence id: %s", geofence.getRequestId());
                    }
                }
                return;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                    try {
                        LUID sceneId = new LUID(geofence.getRequestId());
                        // The result is ignored here; marking the scene outside makes the next
                        // enter event count as a change.
                        GeofenceManager.getInstance(context).setWithinGeofence(context, sceneId, false);
                    } catch (NumberFormatException e) {
                        Timber.e(e, "Unable to parse scene id from geofence id: %s", geofence.getRequestId());
                    }
                }
                return;
            // Any other transition type is ignored.
            default:
                return;
        }
    }
}
