/*
 * Builds the notification shown while the OTA service updates lights, from the updater's current
 * status. The status stage selects a text resource. When there are targets, that text is wrapped
 * in a pluralised line giving the current device and the total. The 0-100 progress bar is
 * determinate only while a non-V2 updater is uploading, and a Cancel action sends the cancel
 * action back to the OTA service.
 */
package com.qualeno.app.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.qualeno.lifx.R;
import com.qualeno.ota.LifxAndroidOTANotificationCreator;
import com.qualeno.ota.LifxAndroidOTAService;
import com.qualeno.ota.LifxAndroidOTAUpdater;

public class OTANotificationCreator implements LifxAndroidOTANotificationCreator
{
	@Override
	public Notification createNotification(Context context, LifxAndroidOTAUpdater.Status status)
	{
		// This service intent carries the cancel action and becomes the PendingIntent behind the
		// Cancel button below.
		Intent cancelIntent = new Intent(context, LifxAndroidOTAService.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
			.setAction("com.qualeno.ota.CANCEL_ACTION");

		int numberOfDevices = status.getTargets().size();
		// Integer division halves the finished count and then adds one. With 3 devices, 4 finished
		// targets give 4/2+1 = 3, and 6 give 4, which the cap below brings back to 3.
		int numberComplete = status.getFinishedTargets() / 2 + 1;

		// 1-based position of the current device, capped at the device count.
		if (numberComplete > numberOfDevices)
			numberComplete = numberOfDevices;

		int contentResource;
		// Any stage without a case here falls through to the error text.
		switch(status.getStage()) {

			case INACTIVE:
				contentResource = R.string.updating_notification_inactive;
				break;

			case DISCOVERING:
				contentResource = R.string.updating_notification_discovering;
				break;

			case UPLOADING:
				contentResource = R.string.updating_notification_uploading;
				break;

			case FINALIZING:
				contentResource = R.string.updating_notification_finalizing;
				break;

			case REBOOTING:
				contentResource = R.string.updating_notification_rebooting;
				break;

			case COMPLETE:
				contentResource = R.string.updating_notification_complete;
				break;

			case UPDATED:
				contentResource = R.string.updating_notification_updated;
				break;

			default:
				contentResource = R.string.updating_notification_error;
				break;

		}

		String stage = context.getString(contentResource);

		String title = context.getString(R.string.notification_title);
		String content = stage;
		boolean isIndeterminate = false;

		// With no targets the content stays the bare stage text, so the plural string is never
		// formatted with a zero device count.
		if (numberOfDevices > 0)
		{
			// The plural form is chosen by the device count, and the format arguments are the
			// current device, the total and the stage text, in that order.
			content = context.getResources().getQuantityString(R.plurals.updating_notification_content,
				numberOfDevices,
				numberComplete,
				numberOfDevices,
				stage);
		}

		// Progress is indeterminate for the V2 updater and for every stage other than uploading.
		if (status.getUpdaterVersion() == LifxAndroidOTAService.OTAUpdater.V2 || status.getStage() != LifxAndroidOTAUpdater.Status.Stage.UPLOADING)
		{
			isIndeterminate = true;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setColor(context.getResources().getColor(R.color.lifx_purple_dark));
		// 1 is NotificationCompat.VISIBILITY_PUBLIC, so the full notification shows on the lock
		// screen.
		builder.setVisibility(1);

		NotificationCompat.Builder base = builder.setContentTitle(title)
											.setContentText(content)
											.setSmallIcon(R.drawable.ic_notif);

		// Progress is scaled from a fraction and truncated, so 0.427 becomes 42.
		int progress = (int)(100 * status.getProgress());

		base.setProgress(100, progress, isIndeterminate);

		NotificationCompat.Builder cancelable = base.addAction(R.drawable.ic_unreachable, context.getString(R.string.cancel), PendingIntent.getService(context, 0, cancelIntent, 0));

		// 1 is NotificationCompat.PRIORITY_HIGH, which ranks this above default-priority
		// notifications.
		cancelable.setPriority(1);

		return cancelable.build();
	}
}
