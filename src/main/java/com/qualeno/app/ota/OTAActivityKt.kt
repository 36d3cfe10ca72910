/*
 * Turns a light's update state code into display text, used with the same codes onUpdateStatus
 * handles.
 */
@file:JvmName("OTAActivityKt")

package com.qualeno.app.ota

import android.content.Context
import com.qualeno.lifx.R

/**
 * For -500, progress 0.429 gives 42.9, truncated by toInt to "42%"; codes not listed, such as -400
 * or -100, give an empty string.
 */
fun getNotificationText(state: Int, context: Context, version: String?, progress: Float): CharSequence {
    return when (state) {

        -500 -> context.resources.getText(R.string.updating_notification_uploading).toString() + " " + (progress * 100).toInt() + "%"

        -101 -> context.resources.getText(R.string.L_HTTP_OTA_CANCELED)

        0 -> context.resources.getText(R.string.L_HTTP_OTA_WAITING)
        1 -> context.resources.getText(R.string.L_HTTP_OTA_PREPARING_FW)
        2 -> context.resources.getText(R.string.L_HTTP_OTA_INITIATED_FW_DOWNLOAD)
        // The resource uses "%@" as its placeholder, so it is rewritten to "%s" before format; a
        // null version is inserted as an empty string.
        3 -> context.resources.getString(R.string.L_HTTP_OTA_FW_DOWNLOAD_STARTED).replace("%@", "%s").format(version ?: "")
        4 -> context.resources.getText(R.string.L_HTTP_OTA_WAITING_FOR_REBOOT)

        11 -> context.resources.getText(R.string.updating_notification_discovering)
        12 -> context.resources.getText(R.string.updating_notification_uploading)
        13 -> context.resources.getText(R.string.updating_notification_finalizing)
        14 -> context.resources.getText(R.string.updating_notification_rebooting)

        101 -> context.resources.getText(R.string.L_HTTP_OTA_FW_DOWNLOAD_INCOMPLETE)
        102 -> context.resources.getText(R.string.L_HTTP_OTA_FW_DOWNLOAD_FAILED)
        103 -> context.resources.getText(R.string.L_HTTP_OTA_PREPARING_FW_FAILED)
        104 -> context.resources.getText(R.string.L_HTTP_OTA_FAILED_TO_REAPPEAR)
        105 -> context.resources.getText(R.string.L_HTTP_OTA_FAILED_TO_REAPPEAR_UPDATED)

        // Codes from 101 to 150 are failures, and along with 201 they are the values of 100 or
        // more that the activity treats as finished.
        150 -> context.resources.getText(R.string.updating_notification_error)

        201 -> context.resources.getText(R.string.L_HTTP_OTA_UPDATE_SUCCESSFUL)

        else -> ""
    }
}
