/*
 * Lets the user pick an infrared intensity for one light and sends the chosen level to it. The
 * light is found by an id that newInstance stores in the arguments and that onResume resolves
 * through the client on every resume. The labels, the adapter's rows and toBrightness share one
 * order, so a row's position is also its level. The row that matches getIntensityLabel is marked,
 * and tapping a different row sends an UpdateInfraredBrightnessCommand and then calls
 * openEditScreen.
 */
package com.qualeno.app.edit

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.qualeno.app.R
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.UpdateInfraredBrightnessCommand

class EditLightNVBrightnessFragment : EditLightChildFragment() {

    private lateinit var adp: EditLightNVBrightnessAdapter
    /**
     * Ordered disabled, fifty, hundred to match toBrightness. It is null when the light is not
     * reachable via cloud, which leaves the list empty.
     */
    private var labels: Array<String>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.edit_light_subheading_text).setTextColor(0xffffffff.toInt())

        val newLocationButton = view.findViewById<Button>(R.id.new_location_button)
        newLocationButton.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()

        val client = client
        // If there is no client, light becomes null.
        light = client?.getLight(LUID(arguments?.getString(TARGET_KEY)))

        // If no light is found, labels and the subheading keep whatever they held before.
        light?.let {
            if (it.reachability.isReachableViaCloud) {
                view!!.findViewById<TextView>(R.id.edit_light_subheading_text).text =
                    resources.getString(com.qualeno.lifx.R.string.edit_infrared_description)

                labels = arrayOf(
                    resources.getString(com.qualeno.lifx.R.string.infrared_intensity_disabled),
                    resources.getString(com.qualeno.lifx.R.string.infrared_intensity_fifty),
                    resources.getString(com.qualeno.lifx.R.string.infrared_intensity_hundred))
            } else {
                view!!.findViewById<TextView>(R.id.edit_light_subheading_text).text =
                    resources.getString(com.qualeno.lifx.R.string.infrared_intensity_cloud_connectivity)

                labels = null
            }
        }

        // This must come after labels is set, because the adapter copies labels only in its init
        // block.
        adp = EditLightNVBrightnessAdapter()
        listAdapter = adp
    }

    override val titleResId: Int
        get() = com.qualeno.lifx.R.string.edit_infrared_intensity

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        if (position < adp.getItems().size) {
            light?.let { light ->
                val label = getIntensityLabel()

                // A tap on the active level does nothing. For example, position 1 while the light
                // reports 32767 gives the fifty label on both sides.
                val isCurrent = labels?.get(position)?.let { it == label }
                if (!isCurrent!!) {
                    // The command is built and executed at once, and openEditScreen runs right
                    // after execute returns.
                    UpdateInfraredBrightnessCommand(
                        light as LightTarget,
                        toBrightness(position)).execute()

                    openEditScreen(light)
                }
            }
        }
    }

    /**
     * Turns the light's current level into one of three labels. Any other value, or a null light
     * or level, gives an empty string that matches no row, so no row is marked.
     */
    private fun getIntensityLabel(): String = light?.infraredBrightness?.let {
        when (it) {
            65535 -> resources.getString(com.qualeno.lifx.R.string.infrared_intensity_hundred)
            32767 -> resources.getString(com.qualeno.lifx.R.string.infrared_intensity_fifty)
            0 -> resources.getString(com.qualeno.lifx.R.string.infrared_intensity_disabled)
            else -> ""
        }
    } ?: ""

    // Maps a list position to the infrared brightness level sent to the light
    private fun toBrightness(position: Int): Int = when (position) {
        // Position 0 gives 0, 1 gives 32767, and any other position, such as 2, gives 65535. These
        // are the same values getIntensityLabel recognises, so a level that was sent shows as
        // active once the light reports it.
        1 -> 32767
        0 -> 0
        else -> 65535
    }

    inner class EditLightNVBrightnessAdapter : ArrayAdapter<String>(
        this@EditLightNVBrightnessFragment.context,
        com.qualeno.lifx.R.layout.list_item_edit_light_location) {

        private val items: MutableList<IEditLightItem> = mutableListOf()
        private val viewType = 1

        init {
            labels?.forEach {
                // Each label becomes an unselected EntryItem with an empty click action. The
                // marker comes from comparing titles in bindEntryView, not from this flag.
                items.add(EntryItem(it, {}, false))
            }
        }

        override fun areAllItemsEnabled(): Boolean = false

        override fun getViewTypeCount() = 1

        override fun getItemViewType(position: Int): Int = viewType

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            if (getItemViewType(position) == viewType)
                bindEntryView(convertView, parent, context, items[position] as EntryItem)
            else
                createFooterView(parent, context)

        override fun getCount(): Int = items.size

        private fun bindEntryView(convertView: View?, parent: ViewGroup, context: Context, item: EntryItem): View {
            // A recycled row is reused when ListView supplies one; otherwise a new one is inflated
            // without attaching it to the parent.
            val view = convertView ?: LayoutInflater.from(context)
                .inflate(com.qualeno.lifx.R.layout.list_item_edit_light_location, parent, false)

            val entry = view.findViewById<View>(R.id.text) as TextView
            val entryImg = view.findViewById<View>(R.id.image) as ImageView
            // This is recomputed for each bound row, so the marker follows the light's current
            // level every time the list redraws.
            val activeLabel = getIntensityLabel()

            // Both branches set visibility because a recycled row may still show the marker from
            // its previous position.
            if (item.getTitle(context) == activeLabel) {
                entryImg.visibility = View.VISIBLE
            } else {
                entryImg.visibility = View.GONE
            }

            entry.text = item.getTitle(context)
            entry.setTextColor(-0x1)
            return view
        }

        private fun createFooterView(parent: ViewGroup, context: Context) =
            LayoutInflater.from(context)
                .inflate(com.qualeno.lifx.R.layout.layout_settings_footer, parent, false).apply {
                    findViewById<TextView>(R.id.footerLabel).text = ""
                }

        fun getItems(): List<IEditLightItem> = items
    }

    companion object {

        private val TAG = EditLightNVBrightnessFragment::class.java.name
        private val TARGET_KEY = TAG + ".target"


        fun targetKey(): String = TARGET_KEY

        /**
         * Only the id string is stored, and onResume turns it back into a light.
         */
        fun newInstance(light: Light): EditLightNVBrightnessFragment =
            EditLightNVBrightnessFragment().apply {
                arguments = Bundle().apply {
                    putString(targetKey(), light.id.toString())
                }
            }
    }
}
