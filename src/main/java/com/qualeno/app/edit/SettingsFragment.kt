/*
 * Builds the settings screen as a list fragment whose rows come from an inner adapter holding
 * section headers, clickable entries and one trailing version footer. The host activity is adopted
 * as the Callback when the view is created, and is swapped back to a no-op object on detach, so
 * entry clicks that log out or toggle zoom reach the host only while it is attached. Each resume
 * hides the host's action bar and subscribes the toolbar's back arrow to pop the back stack. Each
 * pause shows the bar again and drops that subscription.
 */
package com.qualeno.app.edit

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.os.Bundle
import android.support.v4.app.ListFragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.DiagnosticsActivity
import com.qualeno.app.LifxApplication
import com.qualeno.app.MainActivity
import com.qualeno.app.list.OTADialogFragment
import com.qualeno.app.util.AppPreferences
import com.qualeno.app.whatsnew.WhatsNewActivity
import com.qualeno.core.entity.FirmwareVersion
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.navigationClicks
import com.qualeno.lifx.R
import com.qualeno.lifx.service.AndroidCloudConfiguration
import com.qualeno.lifx.util.NetworkUtil
import com.qualeno.ota.LatestFirmwareBuild

import io.reactivex.disposables.CompositeDisposable

class SettingsFragment : ListFragment() {

    interface Callback {
        fun onForceLogOut()
        fun onZoomToggled()
    }

    companion object {
        /**
         * A do-nothing Callback used whenever no host is attached, so callers never need a null
         * check.
         */
        private val emptyCallback = object : Callback {
            override fun onForceLogOut() {}
            override fun onZoomToggled() {}
        }
    }

    private var callback: Callback = emptyCallback
    private val disposables = CompositeDisposable()

    override fun onDetach() {
        // Reset before detaching so the host activity is no longer referenced once the fragment
        // leaves it.
        callback = emptyCallback
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = activity
        // The Callback is only adopted when the host implements it; otherwise callback keeps
        // whatever value it already had.
        if (activity is Callback) {
            callback = activity
        }

        if (activity != null) {
            // The adapter is built only when an activity exists, yet listAdapter reads adp
            // unconditionally just below, so this method relies on being called with an attached
            // activity.
            this.adp = SettingsAdapter(activity)
        }

        val view = LayoutInflater.from(activity).inflate(R.layout.fragment_settings, container, false)
        listAdapter = adp

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let {
            view.findViewById<Toolbar>(com.qualeno.app.R.id.settings_toolbar).title = it.getString(R.string.action_settings)
        }

        view.findViewById<Toolbar>(com.qualeno.app.R.id.settings_toolbar).setTitleTextColor(Color.WHITE)
        view.findViewById<Toolbar>(com.qualeno.app.R.id.settings_toolbar).setNavigationIcon(R.drawable.ic_menu_back)
    }

    override fun onResume() {
        super.onResume()

        // The host must be a MainActivity; any other host makes this cast throw.
        val mainActivity = activity as MainActivity
        val actionBar = mainActivity.supportActionBar
        actionBar?.hide()

        // The subscription is created on every resume and cleared in onPause, so the back arrow
        // never ends up with more than one live handler.
        view!!.findViewById<Toolbar>(com.qualeno.app.R.id.settings_toolbar)
                .navigationClicks()
                .subscribe {
                    val fm = activity?.supportFragmentManager
                    fm?.popBackStack()
                }
                .captureIn(disposables)
    }

    override fun onPause() {
        super.onPause()

        val mainActivity = activity as MainActivity
        val actionBar = mainActivity.supportActionBar
        actionBar?.show()

        // clear() disposes the current subscriptions but keeps the container usable, so the next
        // onResume can add to it again.
        disposables.clear()
    }

    private lateinit var adp: SettingsAdapter

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        // The adapter reports one row more than items holds (the footer), so the footer's position
        // equals items.size and is skipped here.
        if (position < adp.items.size) {
            adp.items[position].onClick()
        }
    }

    /**
     * Returns the label offering the opposite action: true gives the zoom-in string and false
     * gives the zoom-out string.
     */
    private fun getZoomLabel(isZoomed: Boolean): String {
        return if (isZoomed) {
            resources.getString(R.string.zoom_in_dashboard)
        } else {
            resources.getString(R.string.zoom_out_dashboard)
        }
    }

    interface Item {
        val isSection: Boolean
        fun onClick()
    }

    data class SectionItem(private val sectionTitle: Int) : Item {
        override val isSection: Boolean
            get() = true

        /**
         * sectionTitle is a string resource id resolved against the given context.
         */
        fun getTitle(context: Context): String {
            return context.getString(sectionTitle)
        }

        override fun onClick() {
            // No clicks on section header items.
        }
    }

    data class EntryItem(
            private val entryTitle: Int?,
            val entryImage: Int?,
            private val click: () -> Unit,
            var entryText: String? = null,
            val setWhite: Boolean = true
    ) : Item {

        override val isSection: Boolean
            get() = false

        /**
         * The title resource takes priority, then entryText, then an empty string. For example,
         * the account entry passes a null title and the stored email as text, so it shows "" when
         * no credentials were loaded.
         */
        fun resolveText(context: Context): String {
            return entryTitle?.let { context.getString(it) } ?: entryText ?: ""
        }

        override fun onClick() {
            click.invoke()
        }
    }

    /**
     * Keeps its own items list and overrides count, view type and view creation, so the
     * ArrayAdapter's built-in string storage is never filled.
     */
    private inner class SettingsAdapter(context: Context) : ArrayAdapter<String>(context, R.layout.list_item_dialog_icon) {

        /**
         * These three values are the only ones getItemViewType returns, which is why
         * getViewTypeCount reports 3.
         */
        private val sectionViewType = 0
        private val entryViewType = 1
        private val footerViewType = 2

        val items = ArrayList<Item>()
        private val email: String?

        var isZoomEnabled: Boolean

        lateinit var zoomEntry: EntryItem

        init {
            // Seeds the toggle state from the stored preference so it matches the label computed
            // for zoomEntry below.
            isZoomEnabled = AppPreferences.isSmallBulbSize(context)

            val credentials = AndroidCloudConfiguration.loadCredentials(context)
            email = credentials?.email

            items.add(SectionItem(R.string.settings_configuration))

            items.add(EntryItem(R.string.settings_update_firmware, R.drawable.settings_ota, {
                OTADialogFragment.showIfNeeded(activity, true)
            }))

            // Kept in a field so the click lambda can rewrite its own label after toggling.
            zoomEntry = EntryItem(null, R.drawable.settings_zoom, {
                // Flips the flag first, so the analytics event, new label and saved preference all
                // carry the new value. entryText is updated before notifyDataSetChanged so the
                // redraw shows the new label; the host is told last.
                isZoomEnabled = !isZoomEnabled

                activity?.let {
                    val analytics = LifxApplication.getAnalytics(it.application as AnalyticsApplication)
                    analytics.sendEvent("Settings Screen", "Settings", "Toggle Zoom", isZoomEnabled)
                }

                zoomEntry.entryText = getZoomLabel(isZoomEnabled)
                AppPreferences.setSmallBulbSize(context, isZoomEnabled)
                notifyDataSetChanged()

                callback.onZoomToggled()
            }, entryText = getZoomLabel(AppPreferences.isSmallBulbSize(context)))
            items.add(zoomEntry)

            items.add(SectionItem(R.string.settings_help))

            items.add(EntryItem(R.string.location_option_help, R.drawable.settings_help, {
                activity?.let {
                    val analytics = LifxApplication.getAnalytics(it.application as AnalyticsApplication)
                    analytics.sendEvent("Settings Screen", "Settings", "Opened Help")
                }

                NetworkUtil.openUrl(activity, "http://support.example")
            }))

            items.add(EntryItem(R.string.settings_feedback, R.drawable.settings_feedback, {
                // Does nothing unless the host is a MainActivity with a non-null client; then it
                // logs the event and starts the diagnostics email.
                activity?.let { activity ->
                    (this@SettingsFragment.activity as? MainActivity)?.let { mainActivity ->
                        mainActivity.client?.let { client ->
                            val analytics = LifxApplication.getAnalytics(activity.application as AnalyticsApplication)
                            analytics.sendEvent("Settings Screen", "Settings", "Opened Feedback")

                            DiagnosticsActivity.sendEmail(activity, client)
                        }
                    }
                }
            }))

            items.add(EntryItem(R.string.whats_new, R.drawable.settings_whats_new, {
                activity?.let {
                    val analytics = LifxApplication.getAnalytics(it.application as AnalyticsApplication)
                    analytics.sendEvent("Settings Screen", "Settings", "Whats New")
                }

                startActivity(Intent(activity, WhatsNewActivity::class.java))
            }))

            items.add(EntryItem(R.string.settings_learn_more, R.drawable.settings_learn_more, {
                activity?.let {
                    val analytics = LifxApplication.getAnalytics(it.application as AnalyticsApplication)
                    analytics.sendEvent("Settings Screen", "Settings", "Learn More")
                }
                NetworkUtil.openUrl(activity, getString(R.string.settings_learn_more_url))
            }))

            items.add(EntryItem(R.string.settings_legal, R.drawable.settings_legal, {
                activity?.let {
                    val analytics = LifxApplication.getAnalytics(it.application as AnalyticsApplication)
                    analytics.sendEvent("Settings Screen", "Settings", "Opened Legals")
                }

                // Replaces the main content frame with the legal screen under the back-stack name
                // "settings", so Back returns to this list.
                val fm = fragmentManager
                fm?.beginTransaction()
                        ?.replace(com.qualeno.app.R.id.content_frame, LegalFragment())
                        ?.addToBackStack("settings")
                        ?.commit()
            }))

            items.add(SectionItem(R.string.settings_store))
            items.add(EntryItem(R.string.buy_bulbs, R.drawable.settings_light, {
                activity?.let {
                    val analytics = LifxApplication.getAnalytics(it.application as AnalyticsApplication)
                    analytics.sendEvent("Settings Screen", "Settings", "Buy Bulbs")
                }

                NetworkUtil.openUrl(activity, getString(R.string.store_url))
            }))

            items.add(SectionItem(R.string.settings_logout))
            // This row has no title resource, so it shows the signed-in email taken from the
            // stored credentials.
            items.add(EntryItem(null, R.drawable.settings_account, {
                activity?.let {
                    val analytics = LifxApplication.getAnalytics(it.application as AnalyticsApplication)
                    analytics.sendEvent("Settings Screen", "Settings", "Log Out")
                }

                callback.onForceLogOut()
            }, entryText = email))
        }

        /**
         * Thirteen items are added in init, so the count is 14 and position 13 is the footer.
         */
        override fun getCount(): Int {
            // One additional item for the footer view.
            return items.size + 1
        }

        override fun areAllItemsEnabled(): Boolean {
            return false
        }

        override fun getViewTypeCount(): Int {
            return 3
        }

        override fun getItemViewType(position: Int): Int {
            // The footer is checked first because items has no element at index items.size.
            return if (position == items.size) {
                footerViewType
            } else if (items[position].isSection) {
                sectionViewType
            } else {
                entryViewType
            }
        }

        override fun getView(position: Int, view: View?, container: ViewGroup): View {
            // Section headers and the footer are inflated fresh each time; only entry rows reuse
            // the recycled view.
            return when (getItemViewType(position)) {
                sectionViewType -> {
                    val item = items[position] as SectionItem
                    LayoutInflater.from(context).inflate(R.layout.layout_settings_header, container, false).apply {
                        findViewById<TextView>(com.qualeno.app.R.id.headerLabel).text = item.getTitle(context)
                    }
                }
                entryViewType -> getEntryView(view, container, context, items[position] as EntryItem)
                else -> getFooterView(container, context)
            }
        }

        /**
         * The recycled view is assumed to be an entry row; this holds because ListView only hands
         * back views of the same view type.
         */
        private fun getEntryView(view: View?, container: ViewGroup, context: Context, entry: EntryItem): View {
            val itemView = view ?: LayoutInflater.from(context).inflate(R.layout.list_item_settings_dialog, container, false)
            val text = itemView.findViewById<TextView>(android.R.id.text1)
            val image = itemView.findViewById<ImageView>(com.qualeno.app.R.id.settings_icon)
            text.text = entry.resolveText(context)
            text.setTextColor(Color.WHITE)
            if (entry.setWhite) {
                // Multiplying by white keeps each channel and adding white pushes it to 255, so
                // every visible icon pixel is drawn pure white.
                image.colorFilter = LightingColorFilter(Color.WHITE, Color.WHITE)
            }
            entry.entryImage?.let {
                image.setImageResource(it)
            }
            return itemView
        }

        private fun getFooterView(container: ViewGroup, context: Context): View {
            // If the app's own package cannot be found, packageInfo stays null and the footer
            // keeps the layout's default label text.
            var packageInfo: PackageInfo? = null
            try {
                packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            val itemView = LayoutInflater.from(context).inflate(R.layout.layout_settings_footer, container, false)

            // Looks up the latest bulb and switch firmware releases; either lookup may return
            // null.
            val bulbFirmware = LatestFirmwareBuild.getFirmwareRelease(1L, 27L, FirmwareVersion.fromString("2.14"), FirmwareVersion.fromString("101.62"))
            val switchFirmware = LatestFirmwareBuild.getFirmwareRelease(1L, 49L, null, null)

            if (packageInfo != null) {
                // Produces text such as "3.1 (b42) " followed by both host firmware versions, but
                // only when both releases were found; otherwise just the app version is shown.
                var footerText = packageInfo.versionName + " (b" + packageInfo.versionCode + ") "
                if (bulbFirmware != null && switchFirmware != null) {
                    footerText += bulbFirmware.host.version.toString() + " " + switchFirmware.host.version.toString()
                }

                itemView.findViewById<TextView>(com.qualeno.app.R.id.footerLabel).text = footerText
            }

            return itemView
        }
    }
}
