/*
 * Shows a location's dashboard as a grid of collapsible sections held in a DashboardAdapter, and
 * may be attached only to MainActivity. newInstance puts the location id into the arguments, and
 * onCreate reads it back. onResume binds to LifxService; once a client arrives it fills the
 * adapter section by section, sizes a GridLayoutManager from the screen width, and starts periodic
 * Wi-Fi scans. The binding, the section subscriptions and the scanning are all handed to
 * disposables, which onPause clears. Clearing runs a final action that copies each header's
 * expanded flag into restoredState and then empties the adapter, so onSaveInstanceState prefers
 * that copy.
 */
package com.qualeno.app.dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.qualeno.app.DiagnosticsActivity
import com.qualeno.app.MainActivity
import com.qualeno.app.controller.FavouriteManager
import com.qualeno.app.dashboard.item.DashboardPersistenceKeys
import com.qualeno.app.edit.AddDialog
import com.qualeno.app.edit.CloudClaimDialog
import com.qualeno.app.edit.LocationDialog
import com.qualeno.app.edit.SettingsFragment
import com.qualeno.app.list.OTADialogFragment
import com.qualeno.app.list.SceneOutOfLocationDialogFragment
import com.qualeno.app.scenes.EditSceneActivity
import com.qualeno.app.schedules.EditScheduleActivity
import com.qualeno.app.util.AppPreferences
import com.qualeno.app.util.DisplayUtil
import com.qualeno.app.util.ViewUtil
import com.qualeno.app.util.WifiScanner
import com.qualeno.core.Client
import com.qualeno.core.ISceneClient
import com.qualeno.core.IScheduleClient
import com.qualeno.core.cloud.ICloudContentManager
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.LightEntity
import com.qualeno.core.entity.Location
import com.qualeno.core.extensions.captureIn
import com.qualeno.lifx.R
import com.qualeno.lifx.service.EntityUpdateReceiver
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import java.util.concurrent.TimeUnit

import kotlin.math.floor

class ExperimentalLightsGridFragment: Fragment(), ILightsGridFragment {

    /**
     * Set by checkActivityType during onAttach. Because it is lateinit, reading it before
     * attachment throws.
     */
    private lateinit var mainActivity: MainActivity
    /**
     * Read from the arguments in onCreate and used for scenes, schedules, favourites and
     * integrations. The arguments must be present before onResume reads it.
     */
    private lateinit var locationId: LUID
    /**
     * The bundle passed to onCreate. In onResume each section looks up its saved expanded flag
     * here through isExperimentalGridEnabled, and addAndWatchRemoteContent receives the whole
     * bundle.
     */
    private var savedState: Bundle? = null
    /**
     * Null until the service binding delivers a binder, and set back to null by any bind result
     * that carries no binder.
     */
    private var client: Client? = null
    /**
     * Copy of the header states taken while the adapter is torn down; onSaveInstanceState consumes
     * it and resets it.
     */
    private var restoredState: Bundle? = null

    /**
     * Cleared rather than disposed in onPause and at the start of onResume, so the same container
     * can be reused and a second resume never stacks a duplicate binding.
     */
    private val disposables = CompositeDisposable()

    /**
     * Called from onResume with the location's display name. It resets the toolbar through
     * ViewUtil, then writes the title into the custom title view.
     */
    override fun setFilter(displayName: String) {
        ViewUtil.configureToolbar(mainActivity, false)
        setToolbarTitle(displayName)
    }

    override fun updateLights(entityIds: MutableCollection<LightEntity>) {
        // NOOP
    }

    override fun onEntityUpdated(type: EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType?) {
        // NOOP
    }

    fun setToolbarTitle(title: String) {
        val actionBar = mainActivity.supportActionBar
        // The action bar's own title is blanked, so only the toolbar's text_view_title shows the
        // name.
        actionBar?.title = ""
        val toolbar = mainActivity.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            val titleTextView = toolbar.findViewById<TextView>(com.qualeno.app.R.id.text_view_title)
            if (titleTextView != null) {
                titleTextView.text = title
                // No client yet counts as 0 locations. With fewer than 2 (for example a single
                // cloud location), the right compound drawable is removed; with 2 or more, the
                // arrow drawable is added (index 2 of compoundDrawables is right, in left, top,
                // right, bottom order). Each branch checks the current drawable first, so repeated
                // calls leave an existing one in place.
                val numLocations = client?.cloudLocations?.size ?: 0
                if (numLocations < 2) {
                    if (titleTextView.compoundDrawables[2] != null) {
                        titleTextView.setCompoundDrawables(null, null, null, null)
                    }
                } else {
                    if (titleTextView.compoundDrawables[2] == null) {
                        titleTextView.setCompoundDrawablesWithIntrinsicBounds(
                                null, null,
                                ResourcesCompat.getDrawable(
                                        resources,
                                        R.drawable.live_tile_arrow_down,
                                        null), null)
                    }
                }
                // The handler reads client again at click time instead of reusing numLocations, so
                // it follows the location count as it stands when tapped. It opens the location
                // picker only with two or more locations.
                titleTextView.setOnClickListener {
                    val c = this.client
                    if ((c?.cloudLocations?.size ?: 0) >= 2) {
                        showLocationDialog()
                    }
                }
            }
        }
    }

    /**
     * For the default location id, the out-of-location dialog is shown instead of the editor.
     * Otherwise EditSceneActivity gets the location id as a string extra.
     */
    override fun showNewScene() {
        if (locationId == LUID.DEFAULT_LOCATION_ID) {
            SceneOutOfLocationDialogFragment.show(activity)
        } else {
            val editIntent = Intent(activity, EditSceneActivity::class.java)
            editIntent.putExtra(EditSceneActivity.getLocationExtraKey(), locationId.toString())
            startActivity(editIntent)
        }
    }

    /**
     * Uses the same default-location guard as showNewScene. The editor is started through the
     * activity rather than the fragment, so the result for request code 3 goes to the activity's
     * onActivityResult.
     */
    override fun showNewSchedule() {
        if (locationId == LUID.DEFAULT_LOCATION_ID) {
            SceneOutOfLocationDialogFragment.show(activity)
        } else {
            val editIntent = Intent(activity, EditScheduleActivity::class.java)

            val client = this.client
            if (client != null) {
                // The schedule targets the displayed location, locationId.
                // Nothing starts when no client is bound yet.
                editIntent.putExtra(EditScheduleActivity.targetKey,
                        locationId.toString())
                activity?.startActivityForResult(editIntent, 3)
            }
        }
    }

    /**
     * Both onAttach overloads lead to checkActivityType, so mainActivity is set whichever one the
     * platform calls.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        checkActivityType(activity)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        checkActivityType(context)
    }

    /**
     * Any host other than MainActivity, including a null context, throws IllegalArgumentException
     * at attach time instead of failing later on the first use of mainActivity.
     */
    private fun checkActivityType(context: Context?) {
        if (context !is MainActivity) {
            throw IllegalArgumentException(String.format("%s should only be attached to %s",
                    ExperimentalLightsGridFragment::class.java.name,
                    MainActivity::class.java.name))
        }
        mainActivity = context
    }

    /**
     * Keeps the saved bundle for onResume, turns on the options menu, and parses the location id
     * from the same argument key that newInstance writes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedState = savedInstanceState
        setHasOptionsMenu(true)
        val args = arguments
        if (args != null) {
            this.locationId = LUID(args.getString("com.qualeno.app.dashboard.ExperimentalLightsGridFragment.location"))
        }
    }

    /**
     * Clears items that other fragments added, inflates the shared options menu, then hides
     * upgrade and diagnostics and shows every other item.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        menu?.clear()
        inflater?.inflate(R.menu.options_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        if (menu != null) {
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                when (item.itemId) {
                    com.qualeno.app.R.id.action_upgrade -> item.isVisible = false
                    com.qualeno.app.R.id.action_diagnostics -> item.isVisible = false
                    else -> item.isVisible = true
                }
            }
        }
    }

    /**
     * Settings replaces the content frame with SettingsFragment on the back stack, so Back returns
     * here. Settings and add both fall through to the superclass result; only diagnostics returns
     * true directly.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            com.qualeno.app.R.id.action_settings -> {
                val fragmentManager = fragmentManager
                fragmentManager?.beginTransaction()
                        ?.replace(com.qualeno.app.R.id.content_frame, SettingsFragment())
                        ?.addToBackStack("settings")
                        ?.commit()
            }
            com.qualeno.app.R.id.action_add -> {
                val activity = this.activity
                if (activity != null) {
                    // Uses the activity's platform fragmentManager, not supportFragmentManager.
                    AddDialog().show(activity.fragmentManager, "add")
                }
            }
            com.qualeno.app.R.id.action_diagnostics -> {
                startActivity(Intent(activity, DiagnosticsActivity::class.java))
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Inflated without attaching to the parent. The RecyclerView inside gets its adapter and
     * layout manager later, in onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(R.layout.experimental_fragment_lights_grid, group, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        val ctx = this.context

        if (ctx != null) {
            // The gap between tiles is 10 dp in pixels; for example, density 2.75 gives 27.5,
            // truncated to 27 px. It is added once per created view, so repeated resumes do not
            // stack decorations.
            val spaceSize = (ctx.resources.displayMetrics.density * 10).toInt()
            val decoration = SpacesItemDecoration(spaceSize)
            view.findViewById<RecyclerView>(com.qualeno.app.R.id.animated_list).addItemDecoration(decoration)
        }

    }

    /**
     * A configuration change can change the screen width, so toggleZoom recomputes the span count.
     */
    override fun onConfigurationChanged(configuration: Configuration?) {
        super.onConfigurationChanged(configuration)
        toggleZoom()
    }

    override fun onResume() {
        super.onResume()

        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        supportActionBar?.show()

        // clear() disposes the contents but keeps the container usable for the adds below. Once a
        // container is disposed, anything later added to it is disposed immediately.
        disposables.clear()

        val context = this.context
        if (context != null) {
            // ObservableServiceConnection forwards connection events to the emitter, and disposing
            // the subscription unbinds the service. Flag 0 omits BIND_AUTO_CREATE, so this bind
            // does not create the service.
            val clientDisposable = Observable.create(ObservableOnSubscribe<ServiceBindInfo<LifxService>> { o ->
                val serviceConnection = ObservableServiceConnection(o, LifxService::class.java)
                val intent = Intent(context, LifxService::class.java)

                context.bindService(intent, serviceConnection, 0)

                o.setCancellable { context.unbindService(serviceConnection) }
            }).share()
                    .subscribe {
                        // Every emission that carries a client builds a fresh adapter and replaces
                        // the one on the RecyclerView.
                        val binder = it.value
                        client = binder?.client

                        val localClient = client
                        if (localClient != null) {

                            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

                            // display OTA dialog if there are any devices with updates available
                            for (light in localClient.allLights) {
                                // The OTA check is skipped while cloud auto-claim is on.
                                // showIfNeeded is called once per eligible light, so three
                                // eligible lights mean three calls, and no light is passed to it.
                                if (OTADialogFragment.isEligibleForUpdate(light) && !CloudClaimDialog.autoClaimEnabled) {
                                    OTADialogFragment.showIfNeeded(activity, false)
                                }
                            }

                            // One host helper wraps mainActivity and is shared by every section
                            // built below.
                            val hostFunctionality = HostFunctionalityImpl(mainActivity)

                            // The title comes from the activity's active location, while the
                            // sections below use this fragment's locationId; these are separate
                            // values.
                            val location = localClient.getLocation(mainActivity.activeLocation)
                            val displayName = DisplayUtil.getLocationDisplayName(this.context, location)
                            setFilter(displayName)
                            DisplayUtil.applyActionBarColor(
                                    activity,
                                    mainActivity.supportActionBar,
                                    resources,
                                    R.color.black
                            )

                            mainActivity.invalidateOptionsMenu()

                            // Sections are requested in this order: favourites, location lights
                            // and groups, guest lights, default-location groups, scenes,
                            // schedules, integrations and remote content. Each section's last
                            // argument is its expanded flag, read through
                            // isExperimentalGridEnabled under the same persistenceKey that
                            // saveHeaderStates writes.
                            val dashboardAdapter = DashboardAdapter()
                            dashboardAdapter.addAndWatchFavorites(
                                    FavouriteManager,
                                    localClient,
                                    locationId,
                                    context,
                                    hostFunctionality,
                                    DashboardPersistenceKeys.favouritesKey(),
                                    prefs.isExperimentalGridEnabled(DashboardPersistenceKeys.favouritesKey(), savedState)).captureIn(disposables)

                            // Init location and location favourites
                            if (location != null && location.id != LUID.DEFAULT_LOCATION_ID) {
                                dashboardAdapter.addAndWatchLocationLights(
                                        location,
                                        context,
                                        hostFunctionality,
                                        DashboardPersistenceKeys.locationKey(),
                                        prefs.isExperimentalGridEnabled(DashboardPersistenceKeys.locationKey(), savedState)).captureIn(disposables)

                                dashboardAdapter.addAndWatchLocationGroups(
                                        location,
                                        context,
                                        hostFunctionality,
                                        DashboardPersistenceKeys.locationFavouritesKey(),
                                        prefs.isExperimentalGridEnabled(DashboardPersistenceKeys.locationFavouritesKey(), savedState)).captureIn(disposables)
                            }

                            // Init guest group and guest lights
                            dashboardAdapter.addAndWatchGuestLights(
                                    localClient.guestGroup,
                                    localClient.guestLights,
                                    context,
                                    hostFunctionality,
                                    DashboardPersistenceKeys.guestKey(),
                                    prefs.isExperimentalGridEnabled(DashboardPersistenceKeys.guestKey(), savedState)).captureIn(disposables)

                            // Init default location
                            val defaultLocation = localClient.getLocation(LUID.DEFAULT_LOCATION_ID)
                            if (defaultLocation != null) {
                                // Guest groups are taken from the location whose id is
                                // DEFAULT_LOCATION_ID, and only when the client has one.
                                dashboardAdapter.addAndWatchGuestGroups(
                                        defaultLocation,
                                        context,
                                        hostFunctionality,
                                        DashboardPersistenceKeys.defaultLocationKey(),
                                        prefs.isExperimentalGridEnabled(DashboardPersistenceKeys.defaultLocationKey(), savedState)).captureIn(disposables)
                            }

                            dashboardAdapter.addAndWatchScenes(
                                    locationId,
                                    (localClient as ISceneClient),
                                    context,
                                    hostFunctionality,
                                    DashboardPersistenceKeys.scenesKey(),
                                    prefs.isExperimentalGridEnabled(DashboardPersistenceKeys.scenesKey(), savedState)).captureIn(disposables)

                            dashboardAdapter.addAndWatchSchedules(
                                    (localClient as IScheduleClient),
                                    context,
                                    hostFunctionality,
                                    DashboardPersistenceKeys.schedulesKey(),
                                    prefs.isExperimentalGridEnabled(DashboardPersistenceKeys.schedulesKey(), savedState)).captureIn(disposables)

                            dashboardAdapter.addIntegrations(
                                    hostFunctionality,
                                    context,
                                    locationId,
                                    DashboardPersistenceKeys.hostKey(),
                                    prefs.isExperimentalGridEnabled(DashboardPersistenceKeys.hostKey(), savedState))

                            // Remote content gets the saved bundle and the preferences themselves
                            // instead of one key-based flag.
                            dashboardAdapter.addAndWatchRemoteContent(
                                    (localClient.remoteContentManager as ICloudContentManager),
                                    context,
                                    hostFunctionality,
                                    savedState,
                                    prefs).captureIn(disposables)

                            // spanCount is set on the adapter before the lookup is installed,
                            // because spanSizeLookup reads adapter.spanCount on every call.
                            val spanCount = getSpanCount(context)
                            dashboardAdapter.spanCount = spanCount
                            val gridLayoutManager = GridLayoutManager(this.context, spanCount)
                            gridLayoutManager.spanSizeLookup = dashboardAdapter.spanSizeLookup

                            // The bind result is handled between onResume and onPause, while the
                            // view exists; onPause clears this subscription.
                            view!!.findViewById<RecyclerView>(com.qualeno.app.R.id.animated_list).itemAnimator = MyItemAnimator()
                            view!!.findViewById<RecyclerView>(com.qualeno.app.R.id.animated_list).layoutManager = gridLayoutManager

                            view!!.findViewById<RecyclerView>(com.qualeno.app.R.id.animated_list).adapter = dashboardAdapter

                            // Scanning lasts only as long as this resume, because its disposable
                            // joins the others.
                            startWifiScanning().captureIn(disposables)

                            // Runs when disposables is cleared in onPause or the next onResume.
                            // States are saved first because saveHeaderStates reads the same
                            // headers that are cleared just after. Every header and child item is
                            // then refreshed, the list is emptied, and the adapter is notified, so
                            // the grid stays empty until the next rebuild.
                            disposables.add(Disposables.fromAction {
                                // Save expanded state
                                restoredState = Bundle()
                                val state = restoredState
                                if (state != null) {
                                    saveHeaderStates(state)
                                }

                                for (headerItem in dashboardAdapter.headerItems) {
                                    headerItem.refresh()
                                    for (child in headerItem.items) {
                                        (child as BindableDashboardItem).refresh()
                                    }
                                }

                                dashboardAdapter.headerItems.clear()

                                dashboardAdapter.notifyDataSetChanged()
                            })
                        }
                    }
            // The bind subscription sits with the section subscriptions, so one clear both unbinds
            // the service and tears down the grid.
            disposables.add(clientDisposable)
        }
    }

    /**
     * Recomputes the span count (the width or the small-bulb preference may have changed) and
     * installs a fresh GridLayoutManager, because this code sets the span count only at
     * construction. notifyDataSetChanged asks the items for their span sizes again. Before the
     * first bind result there is no DashboardAdapter, and nothing happens.
     */
    override fun toggleZoom() {
        val ctx = this.context
        if (ctx != null) {
            val spanCount = getSpanCount(ctx)

            val adapter = view?.findViewById<RecyclerView>(com.qualeno.app.R.id.animated_list)?.adapter as? DashboardAdapter
            if (adapter != null) {
                adapter.spanCount = spanCount
                val gridLayoutManager = GridLayoutManager(ctx, spanCount)
                gridLayoutManager.spanSizeLookup = adapter.spanSizeLookup
                view!!.findViewById<RecyclerView>(com.qualeno.app.R.id.animated_list).layoutManager = gridLayoutManager
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * After onPause the adapter's headers are already gone, so the copy taken during teardown is
     * used; otherwise the states are read live. restoredState is reset in both cases, so an old
     * copy is never reused.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (restoredState != null) {
            outState.putAll(restoredState!!)
        } else {
            saveHeaderStates(outState)
        }
        restoredState = null
        super.onSaveInstanceState(outState)
    }

    /**
     * Each header's expanded flag goes under its persistenceKey into both the bundle, for this
     * instance's restore, and the default SharedPreferences, for later launches.
     * isExperimentalGridEnabled reads both back, and apply() writes asynchronously.
     */
    private fun saveHeaderStates(bundle: Bundle) {
        val adapter = view?.findViewById<RecyclerView>(com.qualeno.app.R.id.animated_list)?.adapter as? DashboardAdapter
        if (adapter != null) {

            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = prefs.edit()
            for (headerItem in adapter.headerItems) {
                val expanded = headerItem.isExpanded
                bundle.putBoolean(headerItem.persistenceKey, expanded)
                editor.putBoolean(headerItem.persistenceKey, expanded)
            }
            editor.apply()
        }
    }

    /**
     * Registers a WifiScanner receiver for scan results and asks it to scan every 20 seconds.
     * interval emits first after 20 seconds, not at once. Disposing unregisters the receiver.
     */
    private fun startWifiScanning(): Disposable {
        val wifiScanner = WifiScanner()
        mainActivity.registerReceiver(wifiScanner, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))

        val wifiDisposable = Observable.interval(20L, TimeUnit.SECONDS).doOnDispose {
            mainActivity.unregisterReceiver(wifiScanner)
        }.subscribe {
            wifiScanner.startScan(context)
        }

        return wifiDisposable
    }

    /**
     * Clearing before the superclass pause tears down the grid, the service binding and Wi-Fi
     * scanning, and takes the header-state copy.
     */
    override fun onPause() {
        disposables.clear()
        super.onPause()
    }

    /**
     * Shown with the support fragment manager, unlike AddDialog.
     */
    private fun showLocationDialog() {
        val dialog = LocationDialog()
        dialog.show(mainActivity.supportFragmentManager, "location")
    }

    companion object {
        /**
         * Tile widths in dp used to derive the span count; the small-bulb preference picks the
         * compact width.
         */
        private var standardTileWidth = 170.0f
        private var compactTileWidth = 120.0f

        /**
         * Stores the id as a string under the key that onCreate reads. A null id leaves the bundle
         * empty.
         */
        fun newInstance(luid: LUID?): ExperimentalLightsGridFragment {
            val fragment = ExperimentalLightsGridFragment()
            fragment.setHasOptionsMenu(true)
            fun getDefaultBundle(): Bundle {
                val bundle = Bundle()
                if (luid != null)
                    bundle.putString("com.qualeno.app.dashboard.ExperimentalLightsGridFragment.location", luid.toString())
                return bundle
            }
            fragment.arguments = getDefaultBundle()
            return fragment
        }

        fun getTileWidth(context: Context): Float {
            return if (AppPreferences.isSmallBulbSize(context))
                compactTileWidth
            else
                standardTileWidth
        }

        /**
         * Pixels are divided by density to get dp, then by the tile width, rounded down and raised
         * to at least 2. For example, 1080 px at density 3.0 is 360 dp, which gives 360 / 170 =
         * 2.1, so 2 tiles, or 360 / 120 = 3 compact tiles. 600 px at density 2.0 gives 300 / 170 =
         * 1.76, floored to 1 and raised to 2. A null width gives 2.
         */
        fun calculateSpanCount(context: Context, availableWidthPixels: Int?, dpi: Float): Int {
            var spanCount = 2
            if (availableWidthPixels != null) {
                val availableWidthDp = availableWidthPixels / dpi
                val tileWidthDp = getTileWidth(context)
                spanCount = floor((availableWidthDp / tileWidthDp).toDouble()).toInt()
                if (spanCount < 2) {
                    spanCount = 2
                }
            }
            return spanCount
        }

        /**
         * Uses the full display width from displayMetrics, not the RecyclerView's width, so the
         * tile spacing is not subtracted.
         */
        fun getSpanCount(context: Context): Int {
            val metrics = context.resources.displayMetrics
            val dpi = metrics.density
            val availableWidth = metrics.widthPixels
            return calculateSpanCount(context, availableWidth, dpi)
        }
    }
}

/**
 * True when the saved bundle holds true for the key. Otherwise the stored preference decides, and
 * it defaults to true when never written, so a saved false falls through to the preference.
 */
fun SharedPreferences.isExperimentalGridEnabled(persistenceKey: String, savedInstanceState: Bundle?) =
		savedInstanceState?.getBoolean(persistenceKey) == true || getBoolean(persistenceKey, true)
