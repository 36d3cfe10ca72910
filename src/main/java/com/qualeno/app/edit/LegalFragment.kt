/*
 * Shows a settings-styled list of three legal entries: terms, privacy policy and licenses. The
 * adapter is built in onCreateView with a fixed list of SettingsFragment.EntryItem values, and
 * onListItemClick passes a tap to the matching entry. The two policy entries open a URL through
 * NetworkUtil, and the licenses entry pushes LicenseFragment. Back navigation on the toolbar is
 * subscribed in onResume and cleared in onPause, so it is active only while the fragment is
 * resumed.
 */
package com.qualeno.app.edit

import android.content.Context
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.navigationClicks
import com.qualeno.lifx.R
import com.qualeno.lifx.util.NetworkUtil

import io.reactivex.disposables.CompositeDisposable

class LegalFragment : ListFragment() {

    /**
     * clear() in onPause disposes the toolbar subscription but leaves the container usable, so the
     * next onResume can add a new one.
     */
    private val disposables = CompositeDisposable()
    private lateinit var adp: LegalAdapter

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        adp = LegalAdapter(activity)
        val rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_settings, container, false)
        listAdapter = adp
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val settingsToolbar = view.findViewById<Toolbar>(com.qualeno.app.R.id.settings_toolbar)
        settingsToolbar.title = context?.getString(R.string.L_LEGAL_INFO)
        settingsToolbar.setTitleTextColor(0xffffffff.toInt())
        settingsToolbar.setNavigationIcon(R.drawable.ic_menu_back)
    }

    override fun onResume() {
        super.onResume()

        val settingsToolbar = view!!.findViewById<Toolbar>(com.qualeno.app.R.id.settings_toolbar)
        // Back navigation pops the activity's fragment back stack.
        settingsToolbar.navigationClicks().subscribe {
            activity?.supportFragmentManager?.popBackStack()
        }.captureIn(disposables)
    }

    override fun onPause() {
        super.onPause()

        disposables.clear()
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        if (position < adp.getItems().size) {
            // Entries follow the order of init, so position 0 is terms, 1 is privacy and 2 is
            // licenses.
            adp.getItems()[position].onClick()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class LegalAdapter(context: Context?) : ArrayAdapter<String>(context, R.layout.list_item_dialog) {

        private val items: MutableList<SettingsFragment.Item> = mutableListOf()

        init {
            items.add(
                SettingsFragment.EntryItem(R.string.L_LEGAL_TERMS_CONDITION, null, {
                    // The URL resource is read when the entry is tapped, not when the list is
                    // built.
                    NetworkUtil.openUrl(context, getString(R.string.legals_terms))
                })
            )
            items.add(
                SettingsFragment.EntryItem(R.string.L_LEGAL_PRIVACY_POLICY, null, {
                    NetworkUtil.openUrl(context, getString(R.string.legals_privacy))
                })
            )
            items.add(
                SettingsFragment.EntryItem(R.string.legal_licenses, null, {
                    // LicenseFragment replaces the content of content_frame, and the transaction
                    // is added to the back stack so Back returns to this list. If fragmentManager
                    // is null, nothing happens.
                    fragmentManager?.beginTransaction()?.apply {
                        replace(com.qualeno.app.R.id.content_frame, LicenseFragment())
                        addToBackStack("Licenses")
                            commit()
                    }
                })
            )
        }

        override fun areAllItemsEnabled(): Boolean = true

        override fun getViewTypeCount() = 1

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // This cast holds because init adds only EntryItem values.
            return bindItemView(convertView, parent, context, items[position] as SettingsFragment.EntryItem)
        }

        override fun getCount(): Int = items.size

        private fun bindItemView(convertView: View?, parent: ViewGroup, context: Context, item: SettingsFragment.EntryItem): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_dialog, parent, false)
            val textView = view.findViewById<TextView>(android.R.id.text1)
            textView.text = item.resolveText(context)
            // -0x1 is opaque white as an ARGB int.
            textView.setTextColor(-0x1)
            return view
        }

        fun getItems(): List<SettingsFragment.Item> {
            return items
        }
    }
}
