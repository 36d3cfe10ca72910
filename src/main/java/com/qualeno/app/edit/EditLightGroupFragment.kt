/*
 * Lists the groups in the light's location so the user can move the light into one of them or into
 * a newly named group. On each resume the light is looked up through the client from the id that
 * newInstance put in the arguments. A fresh adapter is then built from the client's groups for
 * that location, marking the light's current group as selected. Tapping a row runs
 * UpdateGroupCommand for that group, checks day/dusk schedule conflicts for the location and group
 * ids, and returns to the edit screen. The button reused from the location layout opens a dialog
 * that runs AddToNewGroupInExistingLocationCommand instead.
 */
package com.qualeno.app.edit

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.daydusk.DayDuskConflictTester
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.command.AddToNewGroupInExistingLocationCommand
import com.qualeno.core.entity.command.UpdateGroupCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.util.Log
import com.qualeno.extensions.clicks
import com.qualeno.extensions.requireView
import com.qualeno.lifx.R

class EditLightGroupFragment : EditLightChildFragment() {
    private lateinit var adp: EditLightGroupAdapter

    override val titleResId: Int
        get() = R.string.edit_light_group

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The shared layout's location button and subheading are relabelled with group text.
        val button: Button = requireView().findViewById(com.qualeno.app.R.id.new_location_button)
        button.text = resources.getString(R.string.new_group)

        val newGroupButton: Button = requireView().findViewById(com.qualeno.app.R.id.new_location_button)
        newGroupButton.clicks()
                .subscribe { showAddGroupDialog() }
                .captureIn(disposables)

        val subHeading: TextView = requireView().findViewById(com.qualeno.app.R.id.edit_light_subheading_text)
        subHeading.text = resources.getString(R.string.edit_light_group_description)
    }

    override fun onResume() {
        super.onResume()
        // The LUID is rebuilt from the string stored by newInstance. If the service is not bound
        // yet, client is null, light stays null and the list ends up empty.
        light = client?.getLight(LUID(arguments?.getString(TARGET_KEY)))
        // Must come after light is set, because the adapter's init reads light and client to build
        // its rows and pick the selected one.
        adp = EditLightGroupAdapter()
        listAdapter = adp

    }

    private fun showAddGroupDialog() {
        val alertBuilder = AlertDialog.Builder(context)
        val inflater = this.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_add_location_group, null)
        alertBuilder.setView(dialogLayout)

        val editText = dialogLayout.findViewById<View>(com.qualeno.app.R.id.edit_text_location_group) as EditText

        alertBuilder.setTitle(resources.getString(R.string.edit_light_alert_new_group_title))
        alertBuilder.setPositiveButton(resources.getString(R.string.infrared_details_discard)) { _, _ ->
            val light = light
            // Nothing happens unless a light is loaded and a name was typed. The command runs only
            // if the light has a location id, but the edit screen opens whenever both checks pass.
            if (null != light && editText.text.isNotEmpty()) {
                this.light?.locationId?.let {
                    AddToNewGroupInExistingLocationCommand(light, editText.text.toString(), it).execute()
                }
                openEditScreen(light)
            }
        }
        // Cancelling only closes the dialog.
        alertBuilder.setNegativeButton(resources.getString(R.string.onboard_finalise_abort_after_error)) { _, _ ->
            // Ignore
        }
        val alertDialog = alertBuilder.create()
        alertDialog.show()
    }

    override fun onListItemClick(list: ListView?, view: View?, position: Int, id: Long) {
        // Ignores taps on positions past the end of the built items.
        if (position < adp.items.size) {
            val item = adp.items[position]
            item.refresh()
            assignGroup(position)
        }
    }

    /**
     * The row position is used again as an index into a fresh getGroups list. This relies on that
     * list being in the same order as when the adapter was built: tapping row 2 picks group 2's
     * id. With no groups, no command runs, but the edit screen still opens.
     */
    private fun assignGroup(position: Int) {
        val light = light
        val locationId = light?.locationId
        val getGroups = client?.getGroups(locationId)
        val groupId = getGroups?.get(position)?.id
        if (null != light) {
            if (null != groupId) {
                UpdateGroupCommand(light, groupId, getGroups?.get(position)?.name.toString()).execute()
            }
            // The conflict check uses the light as the client returns it after the update, and
            // passes the location and group ids as the ids to test.
            client?.let {
                if (null != locationId && null != groupId) {
                    checkConflicts(it.getLight(light.id), locationId, groupId)
                }
            }
            openEditScreen(light)
        }
    }

    @SuppressLint("CheckResult")
    private fun checkConflicts(light: Light?, vararg luids: LUID) {
        val context: Context? = context
        if (null != context) {
            client?.let {
                val dayDuskConflictTester = DayDuskConflictTester(context, it)
                showConflictDialog(light, dayDuskConflictTester, ArrayList(luids.asList()))
            }
        }
    }


    private fun showConflictDialog(light: Light?, dayDuskConflictTester: DayDuskConflictTester,
                                   luids: ArrayList<LUID>) {
        if (null != light) {
            // When the list is empty, the only effect is the log line.
            val conflictingScheduleIds = dayDuskConflictTester.findConflictingScheduleIds(light.id, luids)
            Log.w("Found " + conflictingScheduleIds.size + " on this light")

            if (conflictingScheduleIds.isNotEmpty()) {
                // An analytics event is sent only when conflicts exist, just before the user is
                // asked to confirm them.
                val application = activity?.application as AnalyticsApplication
                LifxApplication.getAnalytics(application)
                        .sendEvent("Edit Light Screen", "Edit Light", "Day Dusk Conflict Dialog")

                // This subscription is not added to disposables, so onPause does not cancel it.
                dayDuskConflictTester.confirmConflicts(light, conflictingScheduleIds).subscribe()
            }
        }
    }

    /**
     * Rows come from items, which init fills once when the adapter is built in onResume. The
     * ArrayAdapter's own storage stays empty, so getCount and getView read items instead.
     */
    inner class EditLightGroupAdapter internal constructor() : ArrayAdapter<String>(context, R.layout.list_item_edit_light_location) {

        private val itemViewType = 1
        val items = ArrayList<IEditLightItem>()

        override fun areAllItemsEnabled(): Boolean {
            return false
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return itemViewType
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // getItemViewType always returns itemViewType, so each row goes through bindItemView.
            // The EntryItem cast holds because init adds only EntryItem values.
            return if (getItemViewType(position) == itemViewType) {
                bindItemView(convertView, parent, context, items[position] as EntryItem)
            } else {
                createFooterView(parent, context)
            }
        }

        private fun bindItemView(view: View?, parent: ViewGroup, context: Context, item: EntryItem): View {
            // Reuses the recycled row view when the list supplies one.
            val newView = view ?: LayoutInflater.from(context).inflate(R.layout.list_item_edit_light_location, parent, false)

            val textView = newView.findViewById<View>(com.qualeno.app.R.id.text) as TextView
            val imageView = newView.findViewById<View>(com.qualeno.app.R.id.image) as ImageView

            textView.text = item.getTitle(context)
            textView.setTextColor(Color.WHITE)

            // The check mark shows only on the row built as selected, which is the light's current
            // group.
            if (item.isSelected()) {
                imageView.visibility = View.VISIBLE
            } else {
                imageView.visibility = View.GONE
            }

            return newView
        }

        private fun createFooterView(parent: ViewGroup, context: Context): View {
            val newView = LayoutInflater.from(context).inflate(R.layout.layout_settings_footer, parent, false)
            val textView: TextView = newView.findViewById<TextView>(com.qualeno.app.R.id.footerLabel)
            textView.text = ""
            return newView
        }

        /**
         * Example: for groups A, B and C in the location, with the light's groupID equal to B's
         * id, only B's row is created with the selected flag. The list is empty when the client,
         * the light or its location is missing.
         */
        init {
            var item: IEditLightItem
            val locationId = light?.locationId
            val getGroups = client?.getGroups(locationId)

            // Create the list of items
            if (getGroups != null) {
                for (group in getGroups) {
                    if (group.id == light?.groupID) {
                        item = EntryItem(group.name.toString(), { }, true)
                    } else {
                        item = EntryItem(group.name.toString(), { })
                    }
                    items.add(item)
                }
            }
        }
    }

    companion object {
        private val TAG = EditLightGroupFragment::class.java.name
        /**
         * The key is built from the class name, so it is unique to this fragment's arguments.
         */
        val TARGET_KEY = "$TAG.target"

        fun newInstance(light: Light): EditLightGroupFragment {
            val args = Bundle()
            // The id is stored as a string; onResume turns it back into a LUID.
            args.putString(TARGET_KEY, light.id.toString())
            val fragment = EditLightGroupFragment()
            fragment.setArguments(args)
            return fragment
        }
    }
}
