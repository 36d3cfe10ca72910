/*
 * Sends an analytics event for selected OTA status broadcasts. The status code picks the action:
 * 201 is success, a set of failure codes is failure with the code as the value, -400 is started
 * with a count, and -101 is canceled. Other statuses send nothing. The device model and updater id
 * from the intent go into the event, with fallbacks when they are missing.
 */
package com.qualeno.app.ota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication

class OTATrackingBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private const val tag = "OTA"
        private var analyticsCategory = "Firmware Update"
        private var successAction = "Success"
        private var failureAction = "Failure"
        private var startedAction = "Started"
        private var canceledAction = "Canceled"
        private var defaultUpdaterId = "HTTP"
    }

    override fun onReceive(context: Context?, intent: Intent?)
    {
        // The safe cast yields null when the context is null or its application isn't an
        // AnalyticsApplication. That value is passed to getAnalytics unchanged.
        val application = context?.applicationContext as? AnalyticsApplication
        if (intent == null)
            return

        val otaStatus = intent.getIntExtra("OTA_STATUS_BROADCAST_EXTRA_STATUS", 0)
        val otaModel = intent.getStringExtra("OTA_STATUS_BROADCAST_EXTRA_MODEL") ?: "?_?"
        // Broadcasts without an updater id are counted under "HTTP". Broadcasts without a model
        // are counted under "?_?".
        val otaUpdater = intent.getStringExtra("OTA_STATUS_BROADCAST_EXTRA_UPDATER_ID") ?: defaultUpdaterId
        val analytics = LifxApplication.getAnalytics(application)

        when (otaStatus) {

            201 -> {
                analytics.sendEvent(analyticsCategory, otaUpdater, successAction, otaModel, 201)
            }
            // These are the same codes showStatus turns into failure notifications. The code
            // itself is the event value, so for example 104 and 105 can be told apart.
            101, 102, 103, 104, 105, 150 -> {
                analytics.sendEvent(analyticsCategory, otaUpdater, failureAction, otaModel, otaStatus.toLong())
            }
            -400 -> {
                // A missing count is sent as 0.
                val count = intent.getIntExtra("OTA_STATUS_BROADCAST_EXTRA_COUNT", 0)
                analytics.sendEvent(analyticsCategory, otaUpdater, startedAction, otaModel, count.toLong())
            }
            -101 -> {
                // Unlike the other events, this one is sent without a numeric value.
                analytics.sendEvent(analyticsCategory, otaUpdater, canceledAction, otaModel)
            }
        }
    }
}
