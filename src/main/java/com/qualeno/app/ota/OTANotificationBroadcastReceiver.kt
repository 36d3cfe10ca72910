/*
 * Turns OTA status broadcasts into system notifications. onReceive reads the status, device name,
 * version and progress from the intent and hands them to showStatus, which picks a message by
 * status code and builds it with one of two builders. Every in-progress status posts under the
 * fixed NOTIFICATION_ID, so a single ongoing notification is replaced at each step. Result
 * statuses post under an id derived from the device name, so each device keeps its own result.
 * Both builders register the same low-importance channel before building.
 */
package com.qualeno.app.ota

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.res.ResourcesCompat
import com.qualeno.lifx.R
import com.qualeno.ota.LifxOTAService

/**
 * Shows notifications for firmware updates
 */
class OTANotificationBroadcastReceiver: BroadcastReceiver() {

    /**
     * Shared by both builders. On Android O and later a notification is only shown if its channel
     * exists. NotificationCompat ignores the channel id on older releases.
     */
    private val channelId = "firmware"

    /**
     * Build a notification for the progress of an update
     */
    fun buildProgressNotification(context: Context, title: String, text: String): Notification {

        // The Cancel button in progress notifications delivers this action string to
        // LifxOTAService through PendingIntent.getService, with request code 0.
        val cancelIntent = Intent(context, LifxOTAService::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction("HTTP_OTA_STATUS_BROADCAST_CANCEL")

        // Used as the user-visible channel name.
        val notibar_text_notifications = context.getString(R.string.fw_upgrade_activity_title)

        var notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every build, so the channel exists before the first notify no matter which
        // builder is called first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    NotificationChannel(channelId,
                            notibar_text_notifications, NotificationManager.IMPORTANCE_LOW))
        }

        // setProgress with indeterminate=true shows a moving bar and ignores the 0 and 100 values,
        // so the float progress never drives the bar. setVisibility(1) is VISIBILITY_PUBLIC and
        // setPriority(1) is PRIORITY_HIGH; on O and later the channel's low importance governs
        // instead.
        return NotificationCompat.Builder(context, channelId)
                .setColor(ResourcesCompat.getColor(context.resources, R.color.black, null))
                .setVisibility(1)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notif)
                .setProgress(0, 100, true)
                .addAction(R.drawable.ic_unreachable, context.getString(R.string.cancel), PendingIntent.getService(context, 0, cancelIntent, 0))
                .setPriority(1)
                .build()

    }

    /**
     * Build a notification for the final result of an update
     */
    fun buildFinalNotification(context: Context, title: String, text: String): Notification {

        // Same channel setup as the progress builder, so a result notification can be posted even
        // if no progress notification came first.
        val notibar_text_notifications = context.getString(R.string.fw_upgrade_activity_title)

        var notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    NotificationChannel(channelId,
                            notibar_text_notifications, NotificationManager.IMPORTANCE_LOW))
        }

        // Unlike the progress builder, this one has no progress bar and no cancel action.
        return NotificationCompat.Builder(context, channelId)
                .setColor(ResourcesCompat.getColor(context.resources, R.color.black, null))
                .setVisibility(1)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notif)
                .setPriority(1)
                .build()

    }

    /**
     * Called when an OTA status broadcast is received
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        // Without a context there is no NotificationManager or resources, so the broadcast is
        // dropped.
        if(context == null) return

        // Notification manager
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Handle firmware update broadcasts
        if (intent == null) return

        // A missing status defaults to 0, which no branch of showStatus matches, so nothing is
        // posted. A missing name or version becomes an empty string, and a missing progress
        // becomes 0.
        val otaStatus = intent.getIntExtra("OTA_STATUS_BROADCAST_EXTRA_STATUS", 0)
        val version = intent.getStringExtra("OTA_STATUS_BROADCAST_EXTRA_VERSION") ?: ""
        val deviceName = intent.getStringExtra("OTA_STATUS_BROADCAST_EXTRA_NAME") ?: ""
        val progress = intent.getFloatExtra("OTA_STATUS_BROADCAST_EXTRA_PROGRESS", 0.0f)

        this.showStatus(notificationManager, otaStatus, deviceName, version, context, progress)
    }

    /**
     * Called when the firmware update status changes
     */
    fun showStatus(manager: NotificationManager, status: Int, name: String, version: String, context: Context, progress: Float)
    {
        // Any status not listed here leaves all notifications unchanged.
        when (status)
        {
            1 -> {
                manager.notify(NOTIFICATION_ID, buildProgressNotification(context, name, context.getText(R.string.L_HTTP_OTA_PREPARING_FW).toString()))
            }

            2 -> {
                // Swaps the "%@" placeholder for "%s" so String.format can insert the version. If
                // the text has no placeholder, the extra argument is ignored and the text is shown
                // as is.
                val text = context.getText(R.string.L_HTTP_OTA_INITIATED_FW_DOWNLOAD).toString().replace("%@", "%s")
                val file = String.format(text, version)
                manager.notify(NOTIFICATION_ID, buildProgressNotification(context, name, file))
            }

            3 -> {
                val text = context.getText(R.string.L_HTTP_OTA_FW_DOWNLOAD_STARTED).toString().replace("%@", "%s")
                val file = String.format(text, version)
                manager.notify(NOTIFICATION_ID, buildProgressNotification(context, name, file))
            }

            4 -> {
                manager.notify(NOTIFICATION_ID, buildProgressNotification(context, name, context.getText(R.string.L_HTTP_OTA_WAITING_FOR_REBOOT).toString()))
            }

            11 -> {
                val text = context.getText(R.string.updating_notification_discovering).toString().replace("%@", "%s")
                val file = String.format(text, version)
                manager.notify(NOTIFICATION_ID, buildProgressNotification(context, name, file))
            }

            12 -> {
                val text = context.getText(R.string.updating_notification_uploading).toString().replace("%@", "%s")
                val file = String.format(text, version)
                manager.notify(NOTIFICATION_ID, buildProgressNotification(context, name, file))
            }

            13 -> {
                val text = context.getText(R.string.updating_notification_finalizing).toString().replace("%@", "%s")
                val file = String.format(text, version)
                manager.notify(NOTIFICATION_ID, buildProgressNotification(context, name, file))
            }

            -500 -> {
                // Progress is read as a fraction: 0.473 gives 47, and the text ends in " 47%".
                val progressStr = (progress * 100).toInt()
                val text = context.getText(R.string.updating_notification_uploading).toString().replace("%@", "%s")
                val file = String.format(text, version)
                manager.notify(NOTIFICATION_ID, buildProgressNotification(context, name, "$file $progressStr%"))
            }

            14 -> {
                val text = context.getText(R.string.updating_notification_rebooting).toString().replace("%@", "%s")
                val file = String.format(text, version)
                manager.notify(NOTIFICATION_ID, buildProgressNotification(context, name, file))
            }

            101 -> {
                // Adding name.hashCode() gives each device name its own id. A second result for
                // the same name replaces the first, while results for different names stay side by
                // side.
                manager.notify(name.hashCode() + NOTIFICATION_ID, buildFinalNotification(context, name, context.getText(R.string.L_HTTP_OTA_FW_DOWNLOAD_INCOMPLETE).toString()))
            }

            102 -> {
                manager.notify(name.hashCode() + NOTIFICATION_ID, buildFinalNotification(context, name, context.getText(R.string.L_HTTP_OTA_FW_DOWNLOAD_FAILED).toString()))
            }

            103 -> {
                manager.notify(name.hashCode() + NOTIFICATION_ID, buildFinalNotification(context, name, context.getText(R.string.L_HTTP_OTA_PREPARING_FW_FAILED).toString()))
            }

            104 -> {
                manager.notify(name.hashCode() + NOTIFICATION_ID, buildFinalNotification(context, name, context.getText(R.string.L_HTTP_OTA_FAILED_TO_REAPPEAR).toString()))
            }

            105 -> {
                manager.notify(name.hashCode() + NOTIFICATION_ID, buildFinalNotification(context, name, context.getText(R.string.L_HTTP_OTA_FAILED_TO_REAPPEAR_UPDATED).toString()))
            }

            150 -> {
                val text = context.getText(R.string.updating_notification_error).toString().replace("%@", "%s")
                val file = String.format(text, version)
                manager.notify(name.hashCode() + NOTIFICATION_ID, buildFinalNotification(context, name, file))
            }

            201 -> {
                manager.notify(name.hashCode() + NOTIFICATION_ID, buildFinalNotification(context, name, context.getText(R.string.L_HTTP_OTA_UPDATE_SUCCESSFUL).toString()))
                // The success result uses a different id, so cancelling NOTIFICATION_ID removes
                // only the ongoing progress notification and leaves the result visible.
                manager.cancel(NOTIFICATION_ID) // Remove the progress notification once the update has completed
            }

            -100 -> {
                // Clears only the progress notification. Result notifications posted under
                // name-based ids stay.
                manager.cancel(NOTIFICATION_ID)
            }
        }
    }

    companion object
    {
        // Shared by every in-progress status across all devices, so only one progress notification
        // exists at a time.
        private const val NOTIFICATION_ID = 23652
    }
}
