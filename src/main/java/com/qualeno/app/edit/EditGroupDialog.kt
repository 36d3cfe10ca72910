/*
 * Lets the user rename a light group. onCreateDialog inflates the layout into the lateinit field,
 * and onStart, which runs afterwards, fills in the original name and ties the OK button's enabled
 * state to the text. The fragment is its own OK listener. onClick trims the name and stops if it
 * is unchanged. It then looks up the group again through the host activity's client, checks that
 * the group is reachable, and substitutes the default name for an empty one. Finally it logs an
 * analytics event and runs UpdateGroupNameCommand. onDestroy releases the subscriptions and the
 * callback.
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
import com.qualeno.core.entity.Group
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.command.UpdateGroupNameCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.textChanges
import com.qualeno.lifx.R
import io.reactivex.disposables.CompositeDisposable

class EditGroupDialog : DialogFragment(), DialogInterface.OnClickListener {
    private var callback: EditDialogCallback? = null

    private val disposables = CompositeDisposable()

    private lateinit var layout: View

    private var originalName: String? = null

    /**
     * Looked up again on each read by the id stored under targetKey. It is null when the callback
     * or client is null or the lookup returns nothing.
     */
    private val group: Group?
        get() = callback?.client?.getGroup(LUID(arguments?.getString(targetKey)))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kept so onClick can skip a rename that changes nothing.
        originalName = arguments?.getString(nameKey)

        callback = activity as? EditDialogCallback
    }

    override fun onDestroy() {
        super.onDestroy()

        disposables.clear()
        callback = null
    }

    private fun createLayout(context: Context?): View {
        val layout = LayoutInflater.from(context).inflate(R.layout.fragment_edit_group_dialog, null)

        return layout
    }

    override fun onStart() {
        super.onStart()

        // Safe to touch layout here because onCreateDialog has already assigned it.
        layout.findViewById<EditText>(R.id.name).setText(originalName)

        // the OK button is only enabled while a name is entered
        layout.findViewById<EditText>(R.id.name).textChanges().subscribe {
            val ok = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)

            // Whitespace-only text is not empty, so it enables OK; onClick then trims "   " to ""
            // and the default group name is used.
            ok.isEnabled = it.text.isNotEmpty()
        }.captureIn(disposables)

        ViewUtil.showKeyboard(this, layout.findViewById(R.id.name))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        layout = createLayout(activity)

        val builder = AlertDialog.Builder(activity).setTitle(R.string.edit_group)

        val dialog = builder.setView(layout)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, null)
                .create()

        return dialog
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Only the positive button has this listener attached, but the guard keeps any other
        // button from renaming.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            return
        }

        val layout = this.layout.findViewById<EditText>(R.id.name)
        // Strips spaces and control characters from both ends, so "  Kitchen\n" becomes "Kitchen".
        val name = layout.text.toString().trim { it <= ' ' }

        // An unchanged name sends no command and logs no event.
        if (originalName == name) {
            return
        }

        val group = group

        if (group == null) {
            Toast.makeText(activity, R.string.edit_error_rename_group, Toast.LENGTH_SHORT).show()
            return
        }

        // Unreachable groups are refused with a toast rather than sent a command.
        if (!DisplayUtil.isEntityReachable(group)) {
            Toast.makeText(activity, R.string.edit_error_unreachable_group, Toast.LENGTH_SHORT).show()
            return
        }

        val groupName = if (name.isEmpty()) resources.getString(R.string.default_group_name) else name


        val app = activity?.application as AnalyticsApplication

        val tracker = LifxApplication.getAnalytics(app)

        // The event is logged before the command runs.
        tracker.sendEvent("Edit Group", "Edit Group", "Renamed Light Group")

        UpdateGroupNameCommand(group, groupName).execute()
    }

    companion object {

        private val className = EditGroupDialog::class.java.name

        /**
         * Prefixing with the class name gives keys such as
         * "com.qualeno.app.edit.EditGroupDialog.target".
         */
        private val targetKey = "$className.target"

        private val nameKey = "$className.name"

        private val locationKey = "$className.location"

        private val editKey = "$className.edit"

        /**
         * Stores the group id, name, location id and edit flag; onCreate and the group getter read
         * back the name and id.
         */
        fun newInstance(group: Group, edit: Boolean): EditGroupDialog {

            val args = Bundle()

            args.putString(targetKey, group.id.toString())

            args.putString(nameKey, group.name)

            args.putString(locationKey, group.location.id.toString())

            args.putBoolean(editKey, edit)

            val fragment = EditGroupDialog()

            fragment.arguments = args

            return fragment

        }

    }

}
