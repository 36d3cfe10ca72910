/*
 * Relays each OTA status broadcast to the OtaBroadcastListener given in the constructor. The
 * status, a LUID built from the id extra, the version, the target array and the progress are
 * passed through in one onUpdateStatus call.
 */
package com.qualeno.app.ota

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.qualeno.core.entity.LUID

/**
 * Forwards OTA status broadcasts to a single listener
 */
class OtaBroadcastReceiver(private val updateLister: OtaBroadcastListener):BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {

        // Pass notification broadcasts onto the listener
        if(context == null || intent == null) return
        // A missing status becomes 0 and a missing progress becomes 0.0f. A missing version or
        // target array is passed on as null, since getStringExtra and getStringArrayExtra return
        // null when the extra is absent.
        updateLister.onUpdateStatus(intent.getIntExtra("OTA_STATUS_BROADCAST_EXTRA_STATUS", 0),
                LUID(intent.getStringExtra("OTA_STATUS_BROADCAST_EXTRA_ID")),
                intent.getStringExtra("OTA_STATUS_BROADCAST_EXTRA_VERSION"),
                intent.getStringArrayExtra("OTA_STATUS_BROADCAST_EXTRA_TARGETS"),
                intent.getFloatExtra("OTA_STATUS_BROADCAST_EXTRA_PROGRESS", 0.0f))
    }

}
