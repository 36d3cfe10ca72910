/*
 * Turns messages from a paired Wear device into local notifications. Incoming messages are routed
 * by path: "start" posts a high-priority notification that opens the virtual bulb screen, "end"
 * removes it, and "offer" posts a minimum-priority notification that opens the scene activation
 * screen. Each request code serves as both the PendingIntent request code and the notification id.
 * Because of this, "end" cancels exactly the notification that "start" posted, and repeated
 * "start" messages replace the same notification rather than stacking copies.
 */
package com.qualeno.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.qualeno.app.activities.SceneActivationActivity;
import com.qualeno.app.activities.WearVirtualBulbActivity;
import com.qualeno.lifx.R;

public class ListenerService extends WearableListenerService {
    private static final int SCENE_OFFER_REQUEST_CODE = 68732;
    private static final int VIRTUAL_BULB_REQUEST_CODE = 16212;

    /**
     * Builder setters return the same builder, so icon, title and contentText are one object under
     * different names. With FLAG_UPDATE_CURRENT, a repeated request code updates the existing
     * PendingIntent's extras instead of creating a second one.
     */
    private void showNotification(final int requestCode, final Intent pendingIntent_intent, final int res_string, final int priority, final int defaults) {
        final Resources resources = getResources();

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        // Default lights requested: setDefaults also sets the show-lights flag
        notificationBuilder.setDefaults(defaults);

        // Values follow NotificationCompat: 1 is PRIORITY_HIGH and -2 is PRIORITY_MIN.
        notificationBuilder.setPriority(priority);

        final NotificationCompat.Builder icon = notificationBuilder.setSmallIcon(R.drawable.ic_launcher);

        icon.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.notif_bg));

        final NotificationCompat.Builder title = icon.setContentTitle(resources.getString(R.string.app_name));

        final NotificationCompat.Builder contentText = title.setContentText(resources.getString(res_string));

        contentText.setContentIntent(PendingIntent.getActivity(this, requestCode, pendingIntent_intent, PendingIntent.FLAG_UPDATE_CURRENT));
        final Notification build = contentText.build();

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(requestCode, build);
    }

    /**
     * Data-item changes are ignored; only messages drive notifications.
     */
    @Override
    public final void onDataChanged(final DataEventBuffer dataEventBuffer) {
    }

    @Override
    public final void onMessageReceived(final MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        switch (messageEvent.getPath()) {
            case "/com.qualeno.lifx/start": {
                // Defaults of -1 is DEFAULT_ALL, so sound, vibration and lights are all requested.
                showNotification(VIRTUAL_BULB_REQUEST_CODE, new Intent(this, WearVirtualBulbActivity.class), R.string.virtual_bulb, 1, -1);
                return;
            }
            case "/com.qualeno.lifx/end": {
                ((NotificationManager) getSystemService("notification")).cancel(VIRTUAL_BULB_REQUEST_CODE);
                return;
            }
            case "/com.qualeno.lifx/offer": {
                // Defaults of 0 requests no sound, vibration or lights for this quieter offer.
                showNotification(SCENE_OFFER_REQUEST_CODE, new Intent(this, SceneActivationActivity.class), R.string.activate_scenes, -2, 0);
                return;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
