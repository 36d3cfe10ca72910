/*
 * Explains that location permission was denied and offers to open the app's system settings page.
 * newInstance stores the package name in the fragment arguments, and the OK handler reads it back
 * to build the URI for the application details screen. Cancel only dismisses.
 */
package com.qualeno.app.onboarding

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.qualeno.lifx.R

class LocationPermissionDeniedDialog : DialogFragment() {
    companion object {
        /**
         * Argument key shared by newInstance and the OK handler.
         */
        val packageNameKey = "package_name"
        fun newInstance(packageName: String): LocationPermissionDeniedDialog {
            val dialog = LocationPermissionDeniedDialog()
            // Passed through arguments, which survive fragment recreation, rather than a
            // constructor parameter.
            dialog.arguments = Bundle().apply {
                putString(packageNameKey, packageName)
            }
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = getString(R.string.location_permission_title)
        // Joins the general permission text and the denial text with a single space.
        val message = "${getString(R.string.location_permission_message)} ${getString(R.string.location_permission_denied_message)}"

        return AlertDialog.Builder(activity).apply {
            setTitle(title).setMessage(message)
                    .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            dismiss()
                        }
                    })
                    .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS").apply {
                                // NEW_TASK starts the settings screen in its own task.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // Builds a package-scheme URI from the stored name, which tells
                                // the settings screen which app's details to show.
                                data = Uri.fromParts("package", arguments?.getString(packageNameKey), null)
                            }
                            startActivity(intent)
                        }
                    })
        }.create()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
