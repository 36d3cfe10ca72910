/*
 * Shows a rename dialog for a location and, on confirmation, sends a name-change command for it.
 * newInstance packs the location's id and current name into the fragment arguments. onCreateDialog
 * inflates the layout, and onStart fills the name field and enables the OK button only while the
 * field holds text. onClick compares the trimmed entry with the stored name. The location is
 * looked up again at click time through the hosting activity's callback, and a missing or
 * unreachable location produces a toast instead of a command.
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
import android.widget.EditText
import android.widget.Toast

import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.util.DisplayUtil
import com.qualeno.app.util.ViewUtil
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Location
import com.qualeno.core.entity.command.SetLocationNameCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.textChangeListener
import com.qualeno.lifx.R

import io.reactivex.disposables.CompositeDisposable

class RenameLocationDialog : DialogFragment(), DialogInterface.OnClickListener {

    private val disposables = CompositeDisposable()
    /**
     * Set only when the hosting activity implements EditDialogCallback; while it is null,
     * editedLocation is null and a confirmed rename shows the unreachable toast.
     */
    private var callback: EditDialogCallback? = null
    private lateinit var layout: View

    /**
     * Resolved again on every read from the id stored in the arguments, so it returns whatever
     * location object the client holds at that moment.
     */
    private val editedLocation
        get() = callback?.client?.getLocation(LUID(arguments?.getString(ID_KEY)))

    override fun onAttach(context: Context) {
        super.onAttach(context)
        callback = activity as? EditDialogCallback
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the text-change subscription made in onStart together with the callback reference.
        disposables.clear()
        callback = null
    }

    private fun createLayout(context: Context?): View {
        val layout = LayoutInflater.from(context).inflate(R.layout.fragment_edit_rename_dialog, null, false)
        return layout
    }

    override fun onStart() {
        super.onStart()

        // layout is already assigned here because DialogFragment calls onCreateDialog before
        // onStart.
        layout.findViewById<EditText>(com.qualeno.app.R.id.name)
                .setText(arguments?.getString(NAME_KEY))

        fun updateButton(text: EditText) {
            val button = (dialog as AlertDialog).getButton(Dialog.BUTTON_POSITIVE)
            button.isEnabled = text.text.toString().isNotEmpty()
        }

        layout.findViewById<EditText>(com.qualeno.app.R.id.name).textChangeListener().subscribe {
            updateButton(it)
        }.captureIn(disposables)

        ViewUtil.showKeyboard(this, layout.findViewById(com.qualeno.app.R.id.name))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = activity
        layout = createLayout(context)

        return AlertDialog.Builder(context)
                .setTitle(R.string.edit_rename)
                .setView(layout)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, null)
                .create()
    }

    override fun onClick(dialog: DialogInterface, i: Int) {
        when (i) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Trimming strips spaces and control characters at both ends, so an entry of '
                // Kitchen ' against a stored 'Kitchen' counts as unchanged and sends nothing.
                var newName = layout.findViewById<EditText>(com.qualeno.app.R.id.name).text.toString().trim { it <= ' ' }
                if (newName != arguments?.getString(NAME_KEY)) {
                    val location = editedLocation
                    if (location != null && DisplayUtil.isEntityReachable(location)) {
                        LifxApplication.getAnalytics(activity?.application as AnalyticsApplication)
                                .sendEvent("Edit Location Screen", "Edit Location", "Renamed Location")
                        SetLocationNameCommand(location, newName).execute()
                    } else {
                        Toast.makeText(activity, R.string.edit_error_unreachable_location, Toast.LENGTH_SHORT)
                                .show()
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = RenameLocationDialog::class.java.name
        private val ID_KEY = "$TAG.id"
        private val NAME_KEY = "$TAG.name"

        fun newInstance(location: Location): RenameLocationDialog {
            val args = Bundle()
            // The id travels as a string and is turned back into a LUID by editedLocation.
            args.putString(ID_KEY, location.id.toString())
            args.putString(NAME_KEY, location.name)
            return RenameLocationDialog().also {
                it.arguments = args
            }
        }
    }
}
