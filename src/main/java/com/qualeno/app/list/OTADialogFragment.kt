/*
 * Shows a prompt that a firmware update is available, offering to start the update, open an info
 * page, or stop later prompts. showIfNeeded decides when it appears, using the in-memory
 * promptAllowed flag and a stored allow preference, and passes the forced flag through the
 * fragment arguments. onCreateDialog reads a stored cancel count to label the neutral button, and
 * onCancel raises that count. onClick either launches OTAActivity with the ids of lights on old
 * firmware or acts on the neutral choice.
 */
package com.qualeno.app.list

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import com.qualeno.app.MainActivity
import com.qualeno.app.ota.OTAActivity
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Light
import com.qualeno.lifx.R
import com.qualeno.lifx.util.NetworkUtil
import com.qualeno.ota.LatestFirmwareBuild

class OTADialogFragment: DialogFragment(), DialogInterface.OnClickListener {
    companion object {
        var isDialogShowing = false
            private set
        /**
         * Unforced prompts and isEligibleForUpdate pass only while this is false; showIfNeeded
         * sets it true after showing, and only disablePrompts sets it false.
         */
        private var promptAllowed = true
        private val keyPrefix = OTADialogFragment::class.java.name
        private val allowKey = keyPrefix + ".allow"
        private val forcedKey = keyPrefix + ".forced"
        private val cancelKey = keyPrefix + ".cancel"
        /**
         * A stored cancel count below 3 gives the info button; 3 or more gives the never button
         * instead.
         */
        private const val infoThreshold = 3
        private const val firmwareUrl = "http://updates.example/?app=android&version=3.10.0"
        private val dialogTag = "ota prompt dialog"

        /**
         * All four checks must hold: reachable over LAN, an OTA-capable protocol, firmware
         * reported old, and promptAllowed false.
         */
        fun isEligibleForUpdate(light: Light): Boolean =
            light.reachability.isReachableViaLAN()
                && supportsOta(light)
                && LatestFirmwareBuild.testIfFirmwareIsOld(light)
                && !promptAllowed
        fun supportsOta(light: Light): Boolean = light.hasSupport(DeviceCapabilities.PROTOCOL_OTAv1) || light.hasSupport(DeviceCapabilities.PROTOCOL_OTAv2) || light.hasSupport(DeviceCapabilities.PROTOCOL_HTTP_UPGRADE)

        fun showIfNeeded(activity: Activity?, forceShow: Boolean) {
            // Forced calls skip both the flag and the allow preference, which reads true until the
            // never button stores false.
            if (activity != null && (forceShow || (!promptAllowed && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(allowKey, true)))) {
                val fm = activity.fragmentManager
                val args = Bundle()
                args.putBoolean(forcedKey, forceShow)
                val otaDialog = OTADialogFragment()
                otaDialog.arguments = args
                // The tag lookup keeps a second dialog from stacking on one already shown;
                // promptAllowed changes only when a dialog is actually shown.
                if (fm.findFragmentByTag(dialogTag) == null) {
                    otaDialog.show(fm, dialogTag)
                    promptAllowed = true
                }
            }
        }

        fun disablePrompts() {
            promptAllowed = false
        }
    }
    private var shownCount: Int = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isDialogShowing = true
        val activity = activity
        val alertDialog = AlertDialog.Builder(activity)
            .setTitle(R.string.updating_available_title)
            .setMessage(R.string.ota_required_message)
            .setNegativeButton(R.string.cancel, this)
            .setPositiveButton(R.string.ok, this)
        //The user can force the dialog to show up.
        val forced = arguments.getBoolean(forcedKey)
        if (forced) {
            // With -1, the dialog keeps the info button and onCancel saves nothing, so forced
            // showings never count toward the threshold.
            shownCount = -1 //No incrementing from here.
        } else {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            // Counts earlier cancels of unforced dialogs: 2 gives the info button, 3 gives never.
            shownCount = prefs.getInt(cancelKey, 0)
        }
        if (shownCount < infoThreshold) {
            alertDialog.setNeutralButton(R.string.updating_available_info, this)
        } else {
            alertDialog.setNeutralButton(R.string.updating_available_never, this)
        }
        return alertDialog.create()
    }

    override fun onDismiss(di: DialogInterface?) {
        super.onDismiss(di)
        isDialogShowing = false
    }

    override fun onCancel(dialog: DialogInterface) {
        val activity = activity
        // Saves shownCount + 1, so a dialog opened at 2 stores 3 and the next unforced dialog
        // offers never.
        if (activity != null && shownCount >= 0) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(cancelKey, shownCount + 1).apply()
        }
    }

    override fun onClick(dialog: DialogInterface, btn: Int) {
        val activity = activity
        if (activity != null) {
            when (btn) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // The cast requires the host to be MainActivity.
                    val client = (activity as MainActivity).client
                    val lights = client.allLights
                    val intent = Intent(activity, OTAActivity::class.java)
                    // Only lights whose firmware tests old are passed, as id strings.
                    val ids = ArrayList(lights.mapNotNull {
                        if (LatestFirmwareBuild.testIfFirmwareIsOld(it)) {
                            it.id.toString()
                        } else null
                    })
                    intent.putStringArrayListExtra("lifx_ota_http_targets", ids)
                    startActivity(intent)
                }
                DialogInterface.BUTTON_NEUTRAL -> {
                    if (shownCount < infoThreshold) {
                        NetworkUtil.openUrl(activity, firmwareUrl)
                    } else {
                        // Storing false blocks every later unforced showIfNeeded call, but forced
                        // calls still show.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                            .putBoolean(allowKey, false).apply()
                    }
                }
                // The cancel button goes through onCancel, so it is counted like any other cancel.
                DialogInterface.BUTTON_NEGATIVE -> onCancel(dialog)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
