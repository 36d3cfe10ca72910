/*
 * Shows the scanned bulb networks in an AlertDialog list and reports the user's pick to the
 * hosting activity. onAttach builds the adapter over the initial list and registers a local
 * broadcast receiver that refills it from WifiScanner whenever the bulb list changes; onDetach
 * unregisters it. onCreateDialog uses the adapter, so it relies on onAttach having run first. Row
 * 0 is a header, so a click on row n selects light n-1. The pick and the dismissal are passed on
 * only if the activity implements OnboardLightsCallback.
 */
package com.qualeno.app.onboarding

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.net.wifi.ScanResult
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.qualeno.app.util.WifiScanner
import com.qualeno.lifx.R

/**
 * The no-argument constructor starts with an empty list, which the broadcast receiver fills when a
 * change arrives.
 */
class OnboardLightsListDialog(private var lifxBulbs : ArrayList<ScanResult>) : DialogFragment(), DialogInterface.OnClickListener {
    constructor() : this(ArrayList<ScanResult>())

    interface OnboardLightsCallback {
        fun onBulbSelected(ssid: String, bssid: String)
        fun onDialogDismissed()
    }

    lateinit var arrayAdapter: OnboardLightsAdapter
    lateinit var broadcastReceiver: BroadcastReceiver

    /**
     * Clicks on the header, or on any row while the list is empty, do nothing. With three lights,
     * row 2 selects light 1.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Row 0 is the header, so list rows are offset by one
        when {
            arrayAdapter.lights.size == 0 || which == 0 -> {
                // Do Nothing
            }
            else -> {
                val result = arrayAdapter.getLight(which - 1)
                val callback = findCallback()
                if (callback != null) {
                    callback.onBulbSelected(result.SSID, result.BSSID)
                }
            }
        }
    }

    private fun findCallback() : OnboardLightsCallback? {
        return activity as? OnboardLightsCallback
    }

    override fun onDetach() {
        super.onDetach()

        val context = context
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver)
        }
    }

    /**
     * Commits with state loss allowed, so showing the dialog after the activity has saved its
     * state does not throw.
     */
    fun showDialog(manager: FragmentManager, tag: String) {
        val transaction = manager.beginTransaction()
        transaction.add(this, tag)
        transaction.commitAllowingStateLoss();
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        if (context != null) {
            arrayAdapter = OnboardLightsAdapter(context, lifxBulbs)
            broadcastReceiver = broadcastReceiver { _, _ ->
                arrayAdapter.updateLights(ArrayList(WifiScanner.getLifxBulbResults()))
            }

            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, IntentFilter(WifiScanner.getLifxBulbsChangedAction()))
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)

        val callback = findCallback()
        if (callback != null) {
            callback.onDialogDismissed()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(activity)
                .setAdapter(arrayAdapter, this)
                .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() } )
                .create()

        val listView = dialog.listView
        listView.overScrollMode = View.OVER_SCROLL_ALWAYS

        // A one-pixel horizontal gradient replaces the default list divider.
        dialog.listView.divider = GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, intArrayOf(0xA8A8A8A8.toInt(), 0xFFFFFFFF.toInt(), 0xA8A8A8A8.toInt()))
        dialog.listView.dividerHeight = 1

        return dialog
    }

    fun broadcastReceiver(init: (Context, Intent?) -> Unit): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                init(context, intent)
            }
        }
    }

    /**
     * Adapter over the fragment's own lights list, which updateLights clears and refills in place
     * before notifying the list.
     */
    class OnboardLightsAdapter(context: Context, val lights : ArrayList<ScanResult> )
        : ArrayAdapter<ScanResult?>(context, R.layout.list_item_dialog_icon){

        override fun getItem(position: Int): ScanResult {
            return getLight(position)
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        // Header row, plus either one row per light or a single empty-state row
        override fun getCount(): Int {
            // Example: three lights give four rows, and no lights give two, the header and the
            // empty-state row.
            return if (lights.isEmpty()) 2 else lights.size + 1
        }

        fun updateLights(updatedList : List<ScanResult>) {
            lights.clear()
            lights.addAll(updatedList)
            notifyDataSetChanged()
        }


        /**
         * The header reports type 0 and the last row type 1.
         */
        override fun getItemViewType(position: Int): Int {
            when (position) {
                0 -> {
                    return 0
                }
                count - 1 -> {
                    return 1
                }
                else -> {
                    return -1
                }
            }
        }

        fun getLight(position: Int) : ScanResult {
            return lights[position]
        }

        /**
         * Inflates a fresh view on every call. Rows after the header show lights[position - 1], or
         * the empty-state layout when there are no lights.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val context = parent.context

            when {
                position == 0 -> {
                    return LayoutInflater.from(context).inflate(R.layout.layout_onboard_lights_header, parent, false)
                }

                lights.isEmpty() -> {
                    return LayoutInflater.from(context).inflate(R.layout.layout_onboard_lights_list_empty, parent, false)
                }

                else -> {
                    val view = LayoutInflater.from(context).inflate(R.layout.layout_onboard_lights_list, parent, false)

                    val mainText = view.findViewById(android.R.id.text1) as TextView
                    val result = getLight(position - 1)
                    // Entries whose SSID equals the generic name shown get their BSSID appended,
                    // so several such bulbs can be told apart.
                    mainText.text = if (result.SSID == "LIFX Bulb") result.SSID + " (" + result.BSSID + ")" else result.SSID

                    val imageView = view.findViewById(com.qualeno.app.R.id.light_list_icon) as ImageView
                    imageView.setColorFilter(ContextCompat.getColor(context, android.R.color.white))

                    return view
                }
            }
        }
    }
}
