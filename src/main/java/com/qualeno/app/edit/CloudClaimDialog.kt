/*
 * Shows a prompt asking whether to claim the unclaimed lights for a location, and records the
 * user's answer in AppPreferences. newInstance packs a location id and a flag into the arguments,
 * and onCreateDialog reads them back. OK resets the cancel counter and runs
 * RegisterAllUnclaimedLightsCommand through the host activity's client. Cancel either sets the
 * never-show preference or increments the counter. The companion's dialogShowing flag is set when
 * the dialog is built and cleared on dismiss, which also disposes the checkbox subscription.
 */
package com.qualeno.app.edit

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import com.qualeno.app.util.AppPreferences
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.command.RegisterAllUnclaimedLightsCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.checkedChanges
import com.qualeno.lifx.R
import io.reactivex.disposables.CompositeDisposable

class CloudClaimDialog : DialogFragment() {
    private var callback: EditDialogCallback? = null

    private val disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Throwing here makes a host without the callback fail as soon as it attaches, not later
        // when a button is clicked.
        if (context !is EditDialogCallback) {
            val error = String.format(
                "%s must be attached to activity that implements %s.Callback",
                CloudClaimDialog::class.java.simpleName, EditDialogCallback::class.java.simpleName
            )
            throw IllegalArgumentException(error)
        }

        callback = activity as? EditDialogCallback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Other code can read this flag, but only this class can write it.
        CloudClaimDialog.dialogShowing = true

        val builder = AlertDialog.Builder(context)

        val claimView = LayoutInflater.from(context).inflate(R.layout.fragment_cloud_claim_dialog, null)

        builder.setTitle(R.string.claim_light_title)
                .setView(claimView)
                .setPositiveButton(R.string.ok) { dialog, which ->
                    val currentLocation = LUID(arguments?.getString(currentLocationKey))

                    context?.apply {
                        val groupName = getString(R.string.default_group_name)

                        // Falls back to the default location name when the callback, client,
                        // location or its name is null.
                        val locationName = callback?.client?.getLocation(currentLocation)?.name
                                ?: getString(R.string.default_location_name)

                        // Claiming resets the counter that the Cancel button increments.
                        AppPreferences.setCloudClaimCancelledCount(this, 0)

                        // With no callback nothing is registered, though the counter has already
                        // been reset.
                        callback?.let {
                            RegisterAllUnclaimedLightsCommand(it.client, currentLocation, locationName, groupName).execute()
                        }
                    }
                }.setNegativeButton(R.string.cancel) { dialog, which ->
                    context?.apply {
                        // The checked state is read at click time, not taken from the subscription
                        // below.
                        val checkBox = claimView.findViewById<CheckBox>(R.id.dont_show_again)

                        if (checkBox.isChecked) {
                            // update user preferences to not show this dialog
                            AppPreferences.setNeverShowCloudClaimDialog(this, true)
                        } else {
                            AppPreferences.incrementCloudClaimCancelledCount(this)
                        }
                    }

                    dismiss()
                }

        val dialog = builder.create()

        // The checkbox is shown and wired only when newInstance received enabled = true; otherwise
        // its visibility is whatever the layout sets.
        if (arguments?.getBoolean(neverAgainKey) == true) {
            // show the "don't show again" checkbox
            claimView.findViewById<CheckBox>(R.id.dont_show_again).visibility = View.VISIBLE

            // claiming is disabled while "don't show again" is checked
            claimView.findViewById<CheckBox>(R.id.dont_show_again).checkedChanges().subscribe { checked ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                    // Ticking the box disables OK and unticking it enables OK again, so while the
                    // box is ticked Cancel is the only button that records a choice.
                    isEnabled = !checked
                }
            }.captureIn(disposables)
        }

        return dialog
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)

        dialogShowing = false
        // clear disposes the checkbox subscription but leaves the container reusable if the dialog
        // is created again.
        disposables.clear()
    }

    companion object {
        var autoClaimEnabled = false

        /**
         * The same key writes the Bundle in newInstance and reads it back in onCreateDialog.
         */
        var neverAgainKey = "never_again"
            private set
        var dialogShowing = false
            private set
        var currentLocationKey = "current_location"
            private set

        fun newInstance(enabled: Boolean, currentLocation: LUID): CloudClaimDialog {
            val args = Bundle()

            args.putBoolean(neverAgainKey, enabled)
            args.putString(currentLocationKey, currentLocation.toString())

            val fragment = CloudClaimDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
