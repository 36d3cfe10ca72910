/*
 * Shows a fixed list of library licence entries on a settings-style screen, and a tapped entry
 * passes its URL string to NetworkUtil.openUrl. onCreateView builds the inner adapter and hands it
 * to the list, onViewCreated styles the toolbar, and onStart subscribes to toolbar navigation
 * clicks to pop the back stack. onStop clears that subscription, so each start and stop pair adds
 * and removes one listener. A list tap goes from onListItemClick to the matching item's onClick.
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
import com.qualeno.extensions.requireView
import com.qualeno.lifx.R
import com.qualeno.lifx.util.NetworkUtil

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class LicenseFragment : ListFragment() {

    /**
     * Holds the toolbar click subscription for one started period; it is cleared rather than
     * disposed so the same container can take a new subscription on the next onStart.
     */
    private val disposables = CompositeDisposable()
    /**
     * Assigned in onCreateView and read by setListAdapter and onListItemClick, so it must be set
     * before either runs.
     */
    private lateinit var adp: LegalAdapter

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Inflates with attachToRoot false because the fragment manager attaches the returned view;
     * the adapter is given to ListFragment before the view exists, and ListFragment keeps it until
     * its list is ready.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = activity
        if (null != context) {
            adp = LegalAdapter(context)
        }
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_settings, container, false)
        setListAdapter(adp)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title needs a context for the string lookup, so it is set only while one exists; the
        // text colour and back icon below are set either way.
        context?.let {
            requireView().findViewById<Toolbar>(com.qualeno.app.R.id.settings_toolbar).title = it.getString(R.string.legal_licenses)
        }
        requireView().findViewById<Toolbar>(com.qualeno.app.R.id.settings_toolbar).setTitleTextColor(android.graphics.Color.WHITE)
        requireView().findViewById<Toolbar>(com.qualeno.app.R.id.settings_toolbar).setNavigationIcon(R.drawable.ic_menu_back)
    }

    override fun onStart() {
        super.onStart()
        // The toolbar itself is the source of the clicks, and each emission pops the back stack
        // once.
        val navButton = requireView().findViewById<Toolbar>(com.qualeno.app.R.id.settings_toolbar)
        val disposable = navButton.navigationClicks()
                .subscribe(Consumer {
                    // The safe calls make a click do nothing once the fragment has no activity.
                    activity?.supportFragmentManager?.popBackStack()
                })
        disposable.captureIn(disposables)
    }

    override fun onStop() {
        super.onStop()
        // Disposes every subscription added since onStart and leaves the container reusable, so a
        // later onStart does not stack a second listener on top of the first.
        disposables.clear()
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // Positions at or past the list size are ignored; with the 14 entries built in init,
        // position 14 does nothing.
        if (position < adp.items.size) {
            adp.items[position].onClick()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Extends ArrayAdapter<String> but never fills its String array: getCount and getView both
     * read items, so that is the only data the list shows.
     */
    private inner class LegalAdapter constructor(context: Context) : ArrayAdapter<String>(context, R.layout.list_item_dialog) {
        /**
         * Filled once in init, in a fixed order, so a position means the same entry in getView and
         * in onListItemClick.
         */
        val items: MutableList<SettingsFragment.Item>

        override fun getCount(): Int {
            return items.size
        }

        override fun areAllItemsEnabled(): Boolean {
            return true
        }

        /**
         * With one view type, any recycled convertView already has the list_item_dialog layout and
         * can be reused as is.
         */
        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            // Every entry added in init is an EntryItem, so this cast holds; adding another Item
            // type would make it throw here.
            return createItemView(convertView, parent, context, items[position] as SettingsFragment.EntryItem)
        }

        /**
         * Reuses convertView when it is given and otherwise inflates a new row; the text is set on
         * every call because a recycled row still shows the previous row's label.
         */
        private fun createItemView(view: View?, group: ViewGroup, context: Context, item: SettingsFragment.EntryItem): View? {
            var view = view
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_item_dialog, group, false)
            }
            if (view != null) {
                val textView = view.findViewById<TextView>(android.R.id.text1)
                textView.setText(item.resolveText(context))
                textView.setTextColor(android.graphics.Color.WHITE)
            }
            return view
        }

        /**
         * Inside these lambdas, getContext() resolves to the adapter's own context, the activity
         * passed to the constructor, while getString comes from the enclosing fragment; both run
         * only when the entry is tapped, not when it is built.
         */
        init {
            // Each entry opens the licence page of the named library
            items = ArrayList()
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_gson, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_gson_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_hockeysdk, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_hockeysdk_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_timber, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_timber_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_butterknife, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_butterknife_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_jetbrains, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_jetbrains_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_rxjava, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_rxjava_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_kotlin, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_kotlin_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_rebound, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_rebound_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_volley, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_volley_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_picasso, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_picasso_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_junit, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_junit_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_mockito, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_mockito_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_robolectric, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_robolectric_url))
            }))
            items.add(SettingsFragment.EntryItem(R.string.legal_licenses_espresso, null, {
                NetworkUtil.openUrl(getContext(), getString(R.string.legal_licenses_espresso_url))
            }))
        }
    }
}
