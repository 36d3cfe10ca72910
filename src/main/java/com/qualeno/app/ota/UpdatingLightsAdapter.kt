/*
 * Shows each UpdateInfo as a list row with the light's display name, a status text, and either a
 * spinner or a tick/cross image. The status value alone decides which indicator appears. Rows are
 * recycled through convertView, so each branch sets both views' visibility to avoid leftover state
 * from a reused row.
 */
package com.qualeno.app.ota

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.qualeno.app.util.DisplayUtil
import com.qualeno.lifx.R

/**
 * The -1 layout resource goes to ArrayAdapter, but getView below inflates list_item_ota_update
 * itself.
 */
class UpdatingLightsAdapter(context: Context, updatingLights: List<UpdateInfo>):ArrayAdapter<UpdateInfo>(context, -1, updatingLights) {

    /**
     * This is the same list the superclass holds, so changes to the UpdateInfo objects appear on
     * the next redraw.
     */
    private val updates = updatingLights

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var row = convertView

        // Reuse view?
        if (row == null) {
            // Create a new row
            row = LayoutInflater.from(context).inflate(R.layout.list_item_ota_update, parent, false)
        }

        // Bind it!
        val update = this.updates.getOrNull(position)
        // When the position is out of range, the row is returned unbound, and a reused row keeps
        // its old content.
        if (update != null)
        {
            row!!.findViewById<TextView>(com.qualeno.app.R.id.ota_label).text = DisplayUtil.getLightDisplayName(context, update.light)
            // The status text comes from getNotificationText with the row's status, version and
            // progress.
            row.findViewById<TextView>(com.qualeno.app.R.id.status_label).text = getNotificationText(update.status, context, update.version, update.progress)
            // Statuses -101 and 0 hide both indicators, leaving only the text.
            if (update.status == -101)
            {
                row.findViewById<ProgressBar>(com.qualeno.app.R.id.progress_indicator).visibility = View.GONE
                row.findViewById<ImageView>(com.qualeno.app.R.id.statusImage).visibility = View.GONE
            }
            else if (update.status == 0)
            {
                row.findViewById<ProgressBar>(com.qualeno.app.R.id.progress_indicator).visibility = View.GONE
                row.findViewById<ImageView>(com.qualeno.app.R.id.statusImage).visibility = View.GONE
            }
            else if (update.status > 100)
            {
                row.findViewById<ProgressBar>(com.qualeno.app.R.id.progress_indicator).visibility = View.GONE
                row.findViewById<ImageView>(com.qualeno.app.R.id.statusImage).visibility = View.VISIBLE
                if (update.status > 200)
                {
                    // Success
                    row.findViewById<ImageView>(com.qualeno.app.R.id.statusImage).setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ota_update_tick, null))
                }
                else
                {
                    // Failed
                    row.findViewById<ImageView>(com.qualeno.app.R.id.statusImage).setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ota_update_cross, null))
                }
            }
            else
            {
                // Covers statuses 1 to 100 and any negative status other than -101, such as -500.
                row.findViewById<ProgressBar>(com.qualeno.app.R.id.progress_indicator).visibility = View.VISIBLE
                row.findViewById<ImageView>(com.qualeno.app.R.id.statusImage).visibility = View.GONE
            }
        }
        // Safe to unwrap here, because the row was inflated above when convertView was null.
        return row!!
    }
}
