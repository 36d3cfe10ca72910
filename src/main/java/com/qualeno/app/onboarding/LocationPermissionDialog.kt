package com.qualeno.app.onboarding

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.qualeno.app.util.AppPreferences
import com.qualeno.lifx.R

class LocationPermissionDialog : DialogFragment() {

    companion object {
        fun newInstance(): LocationPermissionDialog {
            return LocationPermissionDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = getString(R.string.location_permission_title)
        val message = getString(R.string.location_permission_message)

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                    val context = context
                    // When the fragment is detached there is no context, so no request is made and
                    // only dismiss() runs.
                    if (context != null) {
                        // Only ask again when a rationale is due or the permission was never requested before
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) && !AppPreferences.isNeverAskedForLocationPermissions(context)) {
                            dismiss()
                            return@OnClickListener
                        }
                        // The never-asked flag is cleared before requesting, so later taps depend
                        // on the rationale check alone.
                        AppPreferences.clearNeverAskedForLocationPermissions(context)
                        // Request code 1 identifies this request in the permission result
                        // callback. dismiss() still runs afterwards.
                        requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1)
                    }
                    dismiss()
                })

        return builder.create()
    }

}
