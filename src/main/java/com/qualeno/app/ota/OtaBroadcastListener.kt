/*
 * One callback per update; version and httpTargets may be null, but id and progress never are.
 */
package com.qualeno.app.ota

import com.qualeno.core.entity.LUID

/**
 * Receives what OtaBroadcastReceiver reads from an OTA status broadcast.
 */
interface OtaBroadcastListener {
    fun onUpdateStatus(status: Int, id: LUID, version: String?, httpTargets: Array<String>?, progress: Float)
}
