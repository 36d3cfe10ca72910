/*
 * Builds a one-button alert from the fragment's arguments. The percent string fills the message's
 * placeholder, and without arguments or the key the message shows "0". The OK button has no
 * listener, so tapping it only dismisses the dialog.
 */
package com.qualeno.app.controller

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import com.qualeno.lifx.R

/**
 * Tells the infrared brightness of a light, given as a percent string under brightnessArgument.
 */
class IrDetailsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(activity)
                    .setTitle(R.string.ir_details_title)
                    .setMessage(getString(R.string.ir_details_brightness, arguments?.getString(brightnessArgument) ?: "0"))
                    .setPositiveButton(R.string.ok, null)
                    .create()

    companion object {
        const val brightnessArgument = "ir_brightness"
    }
}
