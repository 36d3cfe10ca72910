/*
 * Shows a light's locations as a list with a check image on the one it is in now, and lets the
 * user move the light to another location or create a new one. onResume reloads the light from
 * client using the id that newInstance put in the arguments, then builds a new
 * EditLightLocationAdapter, which reads both client.locations and light as it is built. Tapping a
 * row maps the row index back onto the same filtered location list, runs the location and group
 * commands, checks day/dusk schedule conflicts, then calls openEditScreen. The new-location button
 * opens a dialog that runs AddToNewGroupInNewLocation.
 */
package com.qualeno.app.edit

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
import android.widget.Toast
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.R
import com.qualeno.app.dashboard.item.getDisplayName
import com.qualeno.app.daydusk.DayDuskConflictTester
import com.qualeno.core.entity.CurrentNetwork
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.command.AddToNewGroupInNewLocation
import com.qualeno.core.entity.command.UpdateGroupCommand
import com.qualeno.core.entity.command.UpdateLocationCommand

class EditLightLocationFragment : EditLightChildFragment() {
    /**
     * Assigned only in onResume; onListItemClick reads adp.items, so it depends on onResume having
     * run first.
     */
    private lateinit var adp: EditLightLocationAdapter

    override val titleResId: Int
        get() = com.qualeno.lifx.R.string.location

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view.findViewById<View>(R.id.new_location_button) as Button).text = resources.getString(com.qualeno.lifx.R.string.new_location)
        view.findViewById<Button>(R.id.new_location_button).setOnClickListener(
                {            v ->
                    showAddLocationDialog()
                }
        )
        view.findViewById<TextView>(R.id.edit_light_subheading_text).text = resources.getString(com.qualeno.lifx.R.string.edit_light_location_description)
    }

    override fun onResume() {
        super.onResume()
        // The light is read again on every resume and must be set before the adapter is built,
        // because the adapter's init compares each location id with light?.locationId to choose
        // the selected row.
        light = client?.getLight(LUID(arguments?.getString(targetKey)))
        adp = EditLightLocationAdapter()
        listAdapter = adp
    }

    private fun showAddLocationDialog() {
        val builder = AlertDialog.Builder(requireContext())
        val customTitle = layoutInflater.inflate(com.qualeno.lifx.R.layout.dialog_add_location_group, null)

        builder.setView(customTitle)
        val editText = customTitle.findViewById<View>(R.id.edit_text_location_group) as EditText
        builder.setTitle(resources.getString(com.qualeno.lifx.R.string.edit_light_alert_new_location_title))
        // Confirming with text runs AddToNewGroupInNewLocation only when the light has a
        // locationId, passing its current groupName and the typed name. An IllegalStateException
        // from the command is shown as a long toast, and openEditScreen still runs after it.
        builder.setPositiveButton(resources.getString(com.qualeno.lifx.R.string.infrared_details_discard)) { dialog, which ->
            val light1: Light? = light
            light1?.apply {
                // An empty name leaves the apply block at once, so no command runs and
                // openEditScreen is skipped; the dialog just closes.
                if (editText.text.length == 0) return@apply
                try {
                    if (light?.locationId != null) {
                        val addInNewLocation = AddToNewGroupInNewLocation(light1, groupName.toString()
                                , editText.text.toString())
                        addInNewLocation.execute()
                    }
                } catch (e: IllegalStateException) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
                }
                openEditScreen(light1)
            }
            return@setPositiveButton
        }
        builder.setNegativeButton(resources.getString(com.qualeno.lifx.R.string.onboard_finalise_abort_after_error)) { dialog, which ->
        }
        builder.create().show()
    }

    override fun onListItemClick(listView: ListView?, itemView: View?, position: Int, id: Long) {
        // Ignores positions past the end of items, so a stale click after the list shrinks does
        // nothing.
        if (position < adp.items.size) {
            val iEditLightItem = adp.items[position]
            iEditLightItem.refresh()
            assignLocation(position)
        }
    }

    private fun assignLocation(position: Int) {
        // Row positions match this list because the adapter's init uses the same CurrentNetwork
        // filter on client.locations. For example, with locations [CurrentNetwork, A, B], the rows
        // are A and B, and position 1 picks B.
        val replacedLocationName = client?.locations?.filter { it !is CurrentNetwork }?.get(position)?.name
        val replacingLocation = client?.locations?.filter { it !is CurrentNetwork }?.get(position)
        // The id is looked up again through getLocation; if it comes back null, no command runs.
        val locationUId = client?.getLocation(replacingLocation?.id)?.id
        val groups = client?.getGroups(locationUId)
        var groupId: LUID? = null
        // Only the first group of the target location is used; groupId stays null when the
        // location has no groups.
        if (groups != null && groups.size > 0) {
            groupId = groups.firstOrNull()?.id
        }
        val ctx: Context? = context
        ctx?.let {
            // This name is only passed on when groupId is non-null, which also means groups had a
            // first element.
            val replacingGroupName = groups?.firstOrNull()?.getDisplayName(it).toString()
            if (locationUId != null && light != null) {
                // The steps run in this order: the location update, then the group update, then
                // the conflict check, then the edit screen. The third argument is the name of the
                // tapped location.
                UpdateLocationCommand(light!!, locationUId, replacedLocationName).execute()
                if (groupId != null)
                    UpdateGroupCommand(light!!, groupId, replacingGroupName).execute()
                assignLocations(light!!, locationUId)
                openEditScreen(light!!)
            }
        }
    }

    /**
     * Does nothing if the fragment has no context or client is null; otherwise the vararg ids are
     * copied into an ArrayList for the tester.
     */
    private fun assignLocations(light: Light, vararg luids: LUID) {
        val context = context
        if (context != null) {
            val client = client
            if (client != null) {
                val tester = DayDuskConflictTester(context, client)
                checkDayDuskConflicts(light, tester, ArrayList(luids.asList()))
            }
        }
    }

    /**
     * The conflict tester is given the light id and the location ids. Only when at least one
     * schedule id comes back is the analytics event sent and confirmConflicts subscribed to; the
     * subscription result is not kept.
     */
    private fun checkDayDuskConflicts(light: Light?, tester: DayDuskConflictTester, lights: ArrayList<LUID>) {
        if (light != null) {
            val conflictingDayDuskScheduleIds = tester.findConflictingScheduleIds(light.id, lights)
            if (conflictingDayDuskScheduleIds.isNotEmpty()) {
                val app: AnalyticsApplication = activity?.application as AnalyticsApplication
                with(LifxApplication.getAnalytics(app)) {
                    sendEvent("Edit Light Screen", "Edit Light", "Day Dusk Conflict Dialog")
                }
                tester.confirmConflicts(light, conflictingDayDuskScheduleIds).subscribe()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Row count and row views come from items, not from the ArrayAdapter's own string data.
     */
    private inner class EditLightLocationAdapter : ArrayAdapter<String>(requireContext(), com.qualeno.lifx.R.layout.list_item_edit_light_location) {
        /**
         * Filled once in init; a fresh list is made because onResume builds a new adapter each
         * time.
         */
        val items: MutableList<IEditLightItem>

        override fun getCount(): Int {
            return items.size
        }

        override fun areAllItemsEnabled(): Boolean {
            return false
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        private val entryViewType = 1

        override fun getItemViewType(position: Int): Int {
            return entryViewType
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            if (getItemViewType(position) == entryViewType) {
                // The cast holds because init only ever adds EntryItem objects.
                return createEntryView(convertView, parent, context, items[position] as EntryItem)
            }
            return createFooterView(parent, context)
        }

        private fun createEntryView(convertView: View?, group: ViewGroup, context: Context, item: EntryItem): View {
            // A recycled convertView is reused as it is; every row uses the same layout, and the
            // text, colour and image visibility are all set again below.
            val view = convertView ?: LayoutInflater.from(context).inflate(com.qualeno.lifx.R.layout.list_item_edit_light_location, group, false)
            val textView = view.findViewById<View>(R.id.text) as TextView
            val image = view.findViewById<View>(R.id.image) as ImageView
            textView.text = item.getTitle(context)
            textView.setTextColor(Color.WHITE)
            // Both branches set visibility so that a recycled row does not keep the check image of
            // the row it last showed.
            if (item.isSelected()) {
                image.visibility = View.VISIBLE
            } else {
                image.visibility = View.GONE
            }
            return view
        }

        private fun createFooterView(group: ViewGroup, context: Context): View {
            val footerView = LayoutInflater.from(context).inflate(com.qualeno.lifx.R.layout.layout_settings_footer, group, false)
            val footerLabel = footerView.findViewById<TextView>(R.id.footerLabel)
            footerLabel.text = ""
            return footerView
        }

        /**
         * Only the location whose id equals the light's locationId gets the selected flag (true);
         * each entry gets an empty action lambda.
         */
        init {
            items = ArrayList()
            val locations = client?.locations
            locations?.filter { it !is CurrentNetwork }?.onEach { item ->
                if (item.id == light?.locationId) items.add(EntryItem(item.name.toString(), {}, true)) else items.add(EntryItem(item.name.toString(), {}))
            }
        }
    }

    companion object {
        private val className = EditLightLocationFragment::class.java.name

        /**
         * The key is the class name plus ".target", for example
         * "com.qualeno.app.edit.EditLightLocationFragment.target".
         */
        val targetKey = className + ".target"
        /**
         * Stores the light id as a string; onResume wraps it back into a LUID to fetch the light.
         */
        fun newInstance(light: Light): EditLightLocationFragment {
            val bundle = Bundle()
            bundle.putString(targetKey, light.id.toString())
            val fragment = EditLightLocationFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
