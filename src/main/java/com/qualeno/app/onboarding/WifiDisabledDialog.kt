/*
 * Builds an alert dialog saying that Wi-Fi is off. OK opens the system Wi-Fi settings screen and
 * then dismisses the dialog, while Cancel only dismisses it.
 */
package com.qualeno.app.onboarding

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.DialogFragment
import com.qualeno.lifx.R

class WifiDisabledDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val title = getString(R.string.wifi_disabled_title)
        val message = getString(R.string.wifi_disabled_message)

        // requireActivity throws if the fragment is not attached, so the dialog must be created
        // while it is attached.
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok) { dialog, id ->
                    val wifiSettingsIntent = Intent(Settings.ACTION_WIFI_SETTINGS)
                    // Settings are launched before dismiss, while the fragment can still start
                    // activities.
                    startActivity(wifiSettingsIntent)
                    dismiss()
                }
                .setNegativeButton("Cancel") { dialog, id ->
                    dismiss()
                }

        return builder.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Both keys are built from the class's full name.
         */
        private val tag = WifiDisabledDialog::class.java.name
        private val wifiDisabledKey = tag + "wifi_disabled"
    }
}
