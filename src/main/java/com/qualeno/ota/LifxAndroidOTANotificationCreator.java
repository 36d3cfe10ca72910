/*
 * Declares the one method that maps an updater status to a Notification, built with the context
 * passed in.
 */
package com.qualeno.ota;

import android.app.Notification;
import android.content.Context;

/**
 * Builds the notification that LifxAndroidOTAService shows for an update status. The class is named
 * in the service's manifest meta-data and needs a public no-arg constructor.
 */
public interface LifxAndroidOTANotificationCreator
{
    Notification createNotification(Context context, LifxAndroidOTAUpdater.Status status);
}
