/*
 * Reads and writes the app's flags and counters in the default SharedPreferences, and offers two
 * helpers that describe the device. Every accessor goes through prefs, which yields null for a
 * null context. In that case getters return their defaults and setters write nothing. Writes go
 * through put, which applies one editor per call.
 */
package com.qualeno.app.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import com.qualeno.core.entity.LUID

/**
 * The app's own settings, kept in the default preferences. A null context reads the default.
 */
object AppPreferences {
    private const val smallBulbSizeKey = "app.small_bulb_size"
    /**
     * A prefix: the light's id is appended, giving each light its own flag.
     */
    private const val reverseStripKey = "app.reverse_strip."
    private const val createWalkthroughDisplayKey = "app.create_walkthrough_displayed"
    private const val cloudClaimCancelledCountKey = "app.cloud_claim_cancelled_count"
    private const val neverShowCloudClaimDialogKey = "app.never_show_cloud_claim_dialog"
    /**
     * Defaults to true rather than false, and clearNeverAskedForLocationPermissions is the only
     * writer; it stores false.
     */
    private const val neverAskedForLocationKey = "app.never_asked_for_location_permissions"

    private fun prefs(context: Context?): SharedPreferences? =
            context?.let { PreferenceManager.getDefaultSharedPreferences(it) }

    private fun put(context: Context?, edit: SharedPreferences.Editor.() -> Unit) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        prefs(context)?.edit()?.apply(edit)?.apply()
    }

    fun isSmallBulbSize(context: Context?): Boolean = prefs(context)?.getBoolean(smallBulbSizeKey, false) ?: false

    fun setSmallBulbSize(context: Context?, small: Boolean) = put(context) { putBoolean(smallBulbSizeKey, small) }

    fun isReverseStripEnabled(lightId: LUID, context: Context?): Boolean =
            prefs(context)?.getBoolean(reverseStripKey + lightId, false) ?: false

    fun setReverseStripEnabled(lightId: LUID, enabled: Boolean, context: Context?) =
            put(context) { putBoolean(reverseStripKey + lightId, enabled) }

    /**
     * True once the create walkthrough has been shown and closed.
     */
    fun isCreateWalkthroughDisplay(context: Context?): Boolean =
            prefs(context)?.getBoolean(createWalkthroughDisplayKey, false) ?: false

    fun setCreateWalkthroughDisplay(context: Context?, displayed: Boolean) =
            put(context) { putBoolean(createWalkthroughDisplayKey, displayed) }

    fun getCloudClaimCancelledCount(context: Context?): Int = prefs(context)?.getInt(cloudClaimCancelledCountKey, 0) ?: 0

    fun setCloudClaimCancelledCount(context: Context?, count: Int) = put(context) { putInt(cloudClaimCancelledCountKey, count) }

    /**
     * Reads then writes, so a stored 2 becomes 3; with a null context the read gives 0 and nothing
     * is written.
     */
    fun incrementCloudClaimCancelledCount(context: Context?) =
            setCloudClaimCancelledCount(context, getCloudClaimCancelledCount(context) + 1)

    fun isNeverShowCloudClaimDialog(context: Context?): Boolean =
            prefs(context)?.getBoolean(neverShowCloudClaimDialogKey, false) ?: false

    fun setNeverShowCloudClaimDialog(context: Context?, never: Boolean) =
            put(context) { putBoolean(neverShowCloudClaimDialogKey, never) }

    /**
     * True until the location permission has been requested once.
     */
    fun isNeverAskedForLocationPermissions(context: Context?): Boolean =
            prefs(context)?.getBoolean(neverAskedForLocationKey, true) ?: true

    fun clearNeverAskedForLocationPermissions(context: Context?) =
            put(context) { putBoolean(neverAskedForLocationKey, false) }

    /**
     * Android release and SDK level in brackets, e.g. "Android/(9)/(28)" on a device reporting
     * release 9 and SDK 28.
     */
    fun getUserAgent(): String = String.format("Android/(%s)/(%s)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT)

    /**
     * The attributes sent with a logged event.
     */
    fun getDeviceInfo(): HashMap<String, ArrayList<String>> = hashMapOf(
            "manufacturer" to arrayListOf(Build.MANUFACTURER),
            "model" to arrayListOf(Build.MODEL),
            "os_version" to arrayListOf(Build.VERSION.RELEASE))
}
