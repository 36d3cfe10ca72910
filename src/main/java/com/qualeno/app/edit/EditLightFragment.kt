/*
 * Shows the settings screen for one light as a list. Once the bound service supplies a client, the
 * fragment looks the light up by the id in its arguments and builds an EditLightAdapter of section
 * and entry items. List clicks run each item's click lambda. Each row is styled by matching its
 * title against string resources in bindEntryRow, then adjusted by bindEntryState and
 * setSignalStrength. When the arguments ask for it and no Day & Dusk setting applies, the light
 * pulses on load, and its saved state is restored before navigating away or pausing.
 */
package com.qualeno.app.edit

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.app.ListFragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Selection
import android.text.Spannable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.FragmentCallbacks
import com.qualeno.app.LifxApplication
import com.qualeno.app.MainActivity
import com.qualeno.app.dashboard.lightTargetChanges
import com.qualeno.app.dashboard.item.isReachable2
import com.qualeno.app.edit.tile.TileConfigurationFragment
import com.qualeno.app.effects.Pulse
import com.qualeno.app.ota.OTAActivity
import com.qualeno.app.util.AppPreferences
import com.qualeno.app.util.DialogPrompts
import com.qualeno.app.util.DisplayUtil
import com.qualeno.app.util.OnServiceBoundListener
import com.qualeno.app.util.sendEvent
import com.qualeno.core.Client
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.ProductRegistry
import com.qualeno.core.entity.getLightState
import com.qualeno.core.entity.command.FactoryResetCommand
import com.qualeno.core.entity.command.RegisterLightCommand
import com.qualeno.core.entity.command.RestoreLightStatesCommand
import com.qualeno.core.entity.command.UnregisterLightCommand
import com.qualeno.core.entity.command.UpdateNameCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.extensions.focusChanges
import com.qualeno.extensions.editorActions
import com.qualeno.extensions.clicks
import com.qualeno.extensions.navigationClicks
import com.qualeno.extensions.isGroupable
import com.qualeno.extensions.needsFirmwareUpdate
import com.qualeno.extensions.requireView
import com.qualeno.lifx.R
import com.qualeno.lifx.service.LifxService
import com.qualeno.ota.LatestFirmwareBuild
import io.reactivex.disposables.CompositeDisposable

/**
 * Lifecycle order: onAttach registers for the service callback, onServiceBound stores the client,
 * and onResume binds it, sets up the toolbar and loads the light. onPause releases the binding and
 * restores the light. Rx subscriptions live in two CompositeDisposable fields: one shared, and one
 * only for a claim in progress.
 */
class EditLightFragment : ListFragment(), OnServiceBoundListener {
    /**
     * The view is inflated with the activity's inflater. attachToRoot is false because the
     * fragment manager adds the returned view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        LayoutInflater.from(activity)
            .inflate(R.layout.fragment_edit_light, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // bindClient reads this flag, so a client that arrives before the view exists is not
        // marked bound. onDestroyView resets it.
        viewCreated = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only a host that implements FragmentCallbacks ever calls onServiceBound. In any other
        // host, client stays null and loadLight returns without building the list.
        if (context is FragmentCallbacks) {
            context.registerServiceBoundListener(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A non-empty claimDisposables means a claim started and made the window not touchable.
        // The flag is cleared here because the claim listener that would clear it is disposed on
        // the next line.
        if (claimDisposables.size() > 0) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
        claimDisposables.clear()
        viewCreated = false
    }

    override fun onServiceBound(activity: Activity?, service: LifxService) {
        // Ignored while the fragment is being removed. If the view does not exist yet, bindClient
        // only stores nothing more, and onResume binds the client later.
        if (!isRemoving) {
            client = service.client
            bindClient()
        }
    }

    /**
     * Called by bindClient once both a client and a view exist. It has no body, so binding only
     * sets clientBound.
     */
    fun onClientBound() {

    }

    fun onClientUnbound() {

    }

    /**
     * Requires both a non-null client and a created view. clientBound is not checked first, so
     * every call that meets both conditions calls onClientBound again.
     */
    private fun bindClient() {
        client?.let {
            if (viewCreated) {
                clientBound = true
                onClientBound()
            }
        }
    }

    private fun unbindClient() {
        // Acts only if bindClient marked the client bound, so a pause without a bind does nothing
        // here. It also clears the shared disposables, which drops the toolbar and row
        // subscriptions.
        if (clientBound) {
            onClientUnbound()
            disposables.clear()
            clientBound = false
        }
    }

    override fun onResume() {
        super.onResume()
        bindClient()
        // setupToolbar runs on every resume because its back subscription goes into disposables,
        // which onPause clears. On phones the activity's action bar stays hidden while this screen
        // shows its own toolbar; onPause shows it again.
        setupToolbar()
        if (!DisplayUtil.isTablet(context)) {
            (activity as AppCompatActivity).supportActionBar?.hide()
        }

        // Builds a new adapter on every resume and starts the pulse again when the arguments
        // request it. Returns early if the client is not available yet.
        loadLight()
    }

    private var client: Client? = null
    private var light: Light? = null
    /**
     * Set each time startPulseIfNeeded runs. While true, the light is neither pulsed nor restored.
     */
    private var dayDuskEnabled: Boolean = false
    /**
     * Power state and colours captured just before pulsing, keyed by light. It stays null until a
     * pulse starts, so restoreLightStates has nothing to send before then.
     */
    private var savedLightStates: Map<Light, Pair<PowerState, List<HSBKColor>>>? = null
    fun loadLight() {
        // Returns without touching the list if the client, context, light or arguments are
        // missing. The light id comes from the TARGET argument that newInstance stores.
        val client = client ?: return
        val context = context ?: return
        this.light = client.getLight(LUID(arguments?.getString(TARGET)))
        val light = this.light ?: return
        val args = arguments ?: return
        // Runs before the adapter is built, so the pulse starts even while the rows are being
        // created. The light field is set above because the adapter's addWalkthroughOption reads
        // it.
        startPulseIfNeeded(light, client)
        editLightAdapter = EditLightAdapter(context, client, light, args)
        listAdapter = editLightAdapter
    }

    private fun startPulseIfNeeded(light: Light, client: Client) {
        // The state is saved before the pulse starts so restoreLightStates can put it back later.
        // Example: with ENABLE_PULSE_KEY true and no Day & Dusk setting, Pulse runs with duration
        // 4000 between brightness 0.2 and 0.8. With the flag false, savedLightStates keeps its
        // previous value.
        dayDuskEnabled = isDayDuskEnabled(client, light)
        if (!dayDuskEnabled) {
            if (arguments?.getBoolean(ENABLE_PULSE_KEY) == true) {
                savedLightStates = light.getLightState()
                Pulse.createPulse(
                    client,
                    light,
                    PULSE_DURATION,
                    PULSE_MINIMUM_BRIGHTNESS,
                    PULSE_MAXIMUM_BRIGHTNESS
                )
            }
        }
    }

    private fun setupToolbar() {
        // Uses requireView, so it may only run while the view exists. On back, the keyboard is
        // hidden only when some view has focus, because hideKeyboard with no field reads the
        // focused view's window token. The pulsed light is then restored and the screen navigates
        // back.
        val toolbar = requireView().findViewById<Toolbar>(R.id.edit_light_toolbar)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.setNavigationIcon(R.drawable.ic_menu_back)
        toolbar.navigationClicks()
            .subscribe {
                val activity = activity
                if (activity != null && activity.currentFocus != null) {
                    hideKeyboard(activity, null)
                }
                restoreLightStates()
                goBack()
            }
            .captureIn(disposables)
    }

    override fun onPause() {
        // Restoring here ends the pulse whenever the screen leaves the foreground. unbindClient
        // clears disposables only when the client was bound; the last call clears them in every
        // case.
        super.onPause()
        (activity as AppCompatActivity).supportActionBar?.show()
        unbindClient()
        restoreLightStates()
        disposables.clear()
    }

    /**
     * Whether Day & Dusk is enabled for this light, its group or its location; if so the light is not pulsed.
     */
    private fun isDayDuskEnabled(client: Client, light: Light): Boolean {
        // The checks run in order: the light, then its group id, then its location id. Evaluation
        // stops at the first true.
        return client.dayDuskEnabled(light) || client.dayDuskEnabled(light.groupID) || client.dayDuskEnabled(
            light.locationId
        )
    }

    /**
     * Items are stored in EditLightAdapter.items in display order. The adapter adds one footer
     * position after them that has no Item.
     */
    interface Item {
        /**
         * Whether this Item is a section. Controls whether it will be recycled in
         * the listview.
         */
        fun isSection(): Boolean

        /**
         * If this Item is a selectable Entry, invoke the click action.
         * If it's a section, do nothing.
         */
        fun invokeClick()
    }

    /**
     * Holds a string resource id, which is resolved against the given context each time the header
     * is drawn.
     */
    data class SectionItem(private val sectionTitle: Int) : Item {
        fun getDisplayTitle(context: Context): String {
            return context.getString(sectionTitle)
        }

        override fun isSection() = true

        override fun invokeClick() {
            // intentionally empty
        }
    }

    /**
     * The flags choose how the row is drawn. displayTextView false shows the editable name field
     * instead of the title, displayWifiStrength shows the signal view, and updateFirmware shows
     * firmware status on the right. The default click does nothing.
     */
    data class EntryItem(
        val entryTitle: String?,
        private val click: () -> Unit = {},
        val displayTextView: Boolean = true,
        val displayWifiStrength: Boolean = false,
        val updateFirmware: Boolean = false
    ) : Item {
        fun getDisplayTitle(context: Context): String = entryTitle ?: ""

        override fun isSection() = false

        override fun invokeClick() {
            click.invoke()
        }
    }

    override fun onListItemClick(list: ListView?, view: View?, position: Int, id: Long) {
        // The bound check skips the footer, whose position equals items.size and has no Item
        // behind it.
        if (position < editLightAdapter.items.size) {
            val item = editLightAdapter.items[position]
            item.invokeClick()
        }
    }

    private fun goBack() {
        // Does nothing without a context. On tablets it calls popControlDialog on MainActivity; on
        // phones it pops one fragment back stack entry.
        val context = context ?: return
        if (DisplayUtil.isTablet(context)) {
            (activity as MainActivity).popControlDialog()
        } else {
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    private fun clearBackStack() {
        if (DisplayUtil.isTablet(context)) {
            (activity as MainActivity).dismissControlDialog()
        } else {
            val activity = activity ?: return
            val fm = activity.supportFragmentManager
            // The entry count is read once before the loop. popBackStack is asynchronous, so one
            // pop is queued per entry counted at the start.
            for (i in 0 until fm.backStackEntryCount) {
                fm.popBackStack()
            }
        }
    }

    private fun showFragment(fragment: Fragment, tag: String? = null) {
        // On phones the fragment replaces content_frame without addToBackStack, and the tag is
        // passed on only on tablets.
        if (DisplayUtil.isTablet(context)) {
            (activity as MainActivity).replaceFragment(fragment, tag)
        } else {
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(R.id.content_frame, fragment)
                ?.commit()
        }
    }

    private fun bindFocusListener(editText: EditText, strippedReprName: String) {
        // Acts only when the field gains focus and both the light's display name and the current
        // text contain BRANDED_PREFIX. In that case it reserves end padding for the icon and asks
        // for the soft keyboard. Each createEntryView call adds another subscription to
        // disposables.
        editText.focusChanges().subscribe { hasFocus ->
            if (hasFocus && strippedReprName.contains(BRANDED_PREFIX) && editText.text.toString().contains(
                    BRANDED_PREFIX
                )
            ) {
                setNamePadding(editText, true)
                val activity = activity
                if (activity != null) {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
            .captureIn(disposables)
    }

    private fun bindEditorAction(editText: EditText, notificationImageView: ImageView) {
        editText.editorActions().subscribe { event ->
            val actionId = event.actionId
            // Only the Done action is handled. A non-empty name is sent with UpdateNameCommand,
            // and the notification icon is rebound for that name. An empty name puts the light's
            // current name back, so the light is never renamed to blank. In both cases the field
            // loses focus and the keyboard is hidden.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                setNamePadding(editText, false)
                val newName = editText.text.toString()
                val currentLight = light
                if (currentLight != null) {
                    if (newName.isNotEmpty()) {
                        UpdateNameCommand(currentLight, newName, false, true).execute()
                        bindNotificationIcon(
                            notificationImageView,
                            newName,
                            editText,
                            currentLight.isReachable2()
                        )
                    } else {
                        editText.setText(currentLight.name)
                    }
                }
                val activity = activity
                if (activity != null) {
                    hideKeyboard(activity, editText)
                }
            }
        }
            .captureIn(disposables)
    }

    private fun setNamePadding(editText: EditText, noNotificationIcon: Boolean) {
        // Top and bottom padding both use edit_light_list_item_padding; only the end padding
        // differs. Passing true reserves edit_light_name_notification_right_padding at the end,
        // and false sets it to 0. setPaddingRelative puts the end on the right in left-to-right
        // layouts.
        val padding = resources.getDimension(R.dimen.edit_light_list_item_padding).toInt()
        val rightPadding = resources.getDimension(R.dimen.edit_light_name_notification_right_padding).toInt()
        when (noNotificationIcon) {
            true -> editText.setPaddingRelative(
                0,
                padding,
                rightPadding,
                padding
            )
            else -> editText.setPaddingRelative(0, padding, 0, padding)
        }
    }

    private fun showRenameDialog(editText: EditText) {
        // Shows the rename_light_warning message with only an OK button. OK makes the field
        // focusable and focuses it, but only while the fragment has an activity.
        val builder = AlertDialog.Builder(context)
        val titleView =
            LayoutInflater.from(context).inflate(R.layout.abc_alert_dialog_title_material, null)
        builder.setMessage(resources.getString(R.string.rename_light_warning))
            .setView(titleView)
            .setPositiveButton(R.string.ok) { _, _ ->
                activity?.let {
                    setNamePadding(editText, true)
                    editText.isFocusable = true
                    editText.requestFocus()
                }
            }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Returns the displayable String representation of the Light's infrared brightness.
     *
     * @return the display String representation of the Light's infrared brightness
     */
    private fun getInfraredIntensityLabel(): String {
        // Only three exact values have labels: 0, 32767 and 65535. Any other value, or a null
        // light, gives an empty label, so the infrared row's right text is blank.
        return when (light?.infraredBrightness) {
            0 -> resources.getString(R.string.infrared_intensity_disabled)
            32767 -> resources.getString(R.string.infrared_intensity_fifty)
            65535 -> resources.getString(R.string.infrared_intensity_hundred)
            else -> ""
        }
    }

    /**
     * Hides the soft keyboard for the given field, or for the focused view when no field is given.
     */
    private fun hideKeyboard(activity: Activity, editText: EditText?) {
        // With a field, its focus is cleared and the keyboard is hidden from its window. Without
        // one, the activity's focused view is used, so callers check that currentFocus is not null
        // first, as setupToolbar does.
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        editText?.let {
            it.clearFocus()
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        } ?: imm.hideSoftInputFromWindow(activity.currentFocus.windowToken, 0)
    }

    /**
     * Rows come from items rather than the ArrayAdapter's own string list, and getCount adds one
     * footer after them. items is filled once in init from the light's capabilities and state at
     * that moment. notifyDataSetChanged redraws the same items; a different set of rows needs a
     * new adapter from loadLight.
     */
    inner class EditLightAdapter(
        context: Context,
        client: Client,
        light: Light,
        args: Bundle
    ) : ArrayAdapter<String>(context, R.layout.list_item_edit_light) {

        /**
         * The values 0, 1 and 2 must stay below the 3 returned by getViewTypeCount, because
         * ListView uses view types as indices into its recycle bins.
         */
        private var sectionViewType = 0
        val items: MutableList<Item> = ArrayList()
        private val entryViewType = 1
        private val footerViewType = 2

        init {
            // The tile configuration row is added only for a reachable device with
            // FEATURE_DEVICE_CHAIN. Its click reads TARGET from the arguments again and restores
            // the light after showing the tile fragment.
            if (light.hasSupport(DeviceCapabilities.FEATURE_DEVICE_CHAIN) && light.reachability.isReachable) {
                items.add(
                    EntryItem(
                        resources.getString(R.string.configure_tile),
                        click = {
                            val targetId = args.getString(TARGET)
                            showFragment(TileConfigurationFragment.newInstance(targetId), TileConfigurationFragment.tag)
                            restoreLightStates()
                        }
                    )
                )
            }
            // bindEntryRow matches this title and draws it as a grey, centred caption with no
            // right text.
            items.add(EntryItem(resources.getString(R.string.schedule_description)))
            // This is the name row. displayTextView false makes bindEntryState show the editable
            // name field in place of the title.
            items.add(
                EntryItem(
                    DisplayUtil.getLightDisplayName(
                        context,
                        light
                    ), displayTextView = false
                )
            )
            items.add(SectionItem(R.string.firmware))
            // The title is "v " followed by hostFirmwareVersion. The click does nothing unless
            // this light needs an update. Then it collects the ids of every client light that
            // testIfFirmwareIsOld reports as old and passes them to OTAActivity as a string list
            // extra.
            val firmwareTitle = "v " + light.hostFirmwareVersion
            items.add(
                EntryItem(
                    firmwareTitle,
                    click = {
                        if (light.needsFirmwareUpdate) {
                            val allLights = client.allLights
                                .filter { LatestFirmwareBuild.testIfFirmwareIsOld(it) }
                                .map { it.id.toString() }

                            val intent = Intent(activity, OTAActivity::class.java)
                            intent.putStringArrayListExtra("lifx_ota_http_targets", ArrayList(allLights))
                            startActivity(intent)
                        }
                    },
                    updateFirmware = true
                )
            )
            items.add(SectionItem(R.string.lifx_cloud))
            val reachableViaCloud = light.reachability.isReachableViaCloud

            // Computed once per adapter. The status reads connected only when the light is
            // reachable through the cloud and isOwnedByUser is true; otherwise it reads
            // disconnected. bindEntryRow shows it on the cloud row.
            cloudStatus = if (reachableViaCloud && light.isOwnedByUser()) {
                context.resources.getString(R.string.connected)
            } else {
                context.resources.getString(R.string.disconnected)
            }

            items.add(EntryItem(resources.getString(R.string.cloud)))
            // The location row navigates only when isGroupable is false and the light is
            // reachable. This is the same state in which bindEntryRow draws the arrow; in other
            // states the click does nothing.
            items.add(EntryItem(resources.getString(R.string.edit_light_location), click = {
                if (!light.isGroupable) {
                    if (light.reachability.isReachable) {
                        restoreLightStates()
                        showFragment(EditLightLocationFragment.newInstance(light))
                    }
                }
            }))
            // The group row follows the same rule as the location row: it opens the group editor
            // only when the light is not groupable and is reachable.
            items.add(EntryItem(resources.getString(R.string.edit_light_group), click = {
                if (!light.isGroupable) {
                    if (light.reachability.isReachable) {
                        restoreLightStates()
                        showFragment(EditLightGroupFragment.newInstance(light))
                    }
                }
            }))
            // The infrared row exists only for lights with FEATURE_INFRARED. Its click follows the
            // same reachable, not-groupable rule as the location and group rows.
            if (light.hasSupport(DeviceCapabilities.FEATURE_INFRARED)) {
                items.add(
                    EntryItem(
                        resources.getString(R.string.edit_infrared_intensity),
                        click = {
                            if (!light.isGroupable) {
                                if (light.reachability.isReachable) {
                                    restoreLightStates()
                                    showFragment(EditLightNVBrightnessFragment.newInstance(light))
                                }
                            }
                        })
                )
            }
            // One row serves two actions, chosen at click time. When isGroupable is true and the
            // light is reachable, it claims the light. In every other case, including an
            // unreachable groupable light, it asks to delete. Claiming shows a progress overlay
            // and makes the window untouchable until the listener below sees isGroupable turn
            // false.
            items.add(EntryItem(resources.getString(R.string.edit_light_button_claim), click = {
                if (light.isGroupable && light.reachability.isReachable) {
                    requireView().findViewById<View>(R.id.fade_background).apply {
                        visibility = View.VISIBLE
                    }
                    requireView().findViewById<ProgressBar>(R.id.edit_light_progress_indicator).apply {
                        visibility = View.VISIBLE
                    }
                    activity?.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    )
                    // The code takes the first entry of locationsWithoutCurrentNetwork and that
                    // location's first group. With no such location, both ids stay null and the
                    // default location and group names are used.
                    var localLUID: LUID? = null
                    if (client.locationsWithoutCurrentNetwork().isNotEmpty()) {
                        localLUID = client.locationsWithoutCurrentNetwork().first().id
                    }
                    val localLocations = localLUID?.let { client.getGroups(it) }
                    val localGroupLUID = localLocations?.firstOrNull()?.id
                    val locationName =
                        client.getLocation(localLUID)?.name ?: context.getString(R.string.default_location_name)
                    val localGroupName =
                        localLocations?.firstOrNull()?.name ?: context.getString(R.string.default_group_name)
                    val defaultDisplayName = DisplayUtil.getLightDisplayName(context, light)
                    RegisterLightCommand(
                        client,
                        light,
                        localLUID,
                        locationName,
                        localGroupLUID,
                        localGroupName,
                        defaultDisplayName
                    ).execute()

                    // Every target change is checked, but the cleanup runs only once isGroupable
                    // is false. It hides the overlay, lifts the touch flag and clears both
                    // composites. The toolbar is then set up again because clearing disposables
                    // also removed its back subscription. The redraw makes bindEntryRow label this
                    // row as delete.
                    val listener = light.lightTargetChanges().subscribe {
                        if (!light.isGroupable) {
                            editLightAdapter.notifyDataSetChanged()
                            requireView().findViewById<View>(R.id.fade_background).apply {
                                visibility = View.GONE
                            }
                            requireView().findViewById<ProgressBar>(R.id.edit_light_progress_indicator).apply {
                                visibility = View.GONE
                            }
                            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            disposables.clear()
                            claimDisposables.clear()
                            setupToolbar()
                        }
                    }
                    // Kept separate from disposables so that unbinding or pausing does not cancel
                    // a claim in progress. onDestroyView clears it.
                    listener.captureIn(claimDisposables)
                } else {
                    DialogPrompts.showConfirmDialog(
                        activity,
                        R.string.delete_light,
                        R.string.delete_light_confirm,
                        DialogInterface.OnClickListener { _, which ->
                            when (which) {
                                // Only the positive button acts. UnregisterLightCommand runs on a
                                // new thread, the pulsed state is restored, and the whole back
                                // stack is cleared without waiting for the command.
                                DialogInterface.BUTTON_POSITIVE -> {
                                    Thread { UnregisterLightCommand(light).execute() }.start()
                                    restoreLightStates()
                                    clearBackStack()
                                }
                            }
                        }
                    )
                }
            }
            ))

            items.add(SectionItem(R.string.details))
            // displayWifiStrength makes setSignalStrength fill the strength view and hide the
            // right-hand text on this row.
            items.add(EntryItem(
                resources.getString(R.string.edit_light_wifi_label),
                displayTextView = true,
                displayWifiStrength = true
            ))
            items.add(EntryItem(resources.getString(R.string.model)))
            if (light.hasSupport(DeviceCapabilities.FEATURE_ZONES)) {
                // Flips a preference stored per light and invalidates the list, so the right text
                // switches between the two direction labels. The analytics event records 1 for the
                // enabled state and 0 for the disabled state.
                items.add(EntryItem(getString(R.string.reverse_strip), click = {
                    AppPreferences.setReverseStripEnabled(
                        light.id, !AppPreferences.isReverseStripEnabled(light.id, context), context
                    )
                    editLightAdapter.notifyDataSetInvalidated()
                    if (AppPreferences.isReverseStripEnabled(light.id, context)) {
                        LifxApplication.getAnalytics(activity?.application as AnalyticsApplication).sendEvent(
                            "Edit Light Screen",
                            "Edit Light",
                            "Flip Zones",
                            value = 1
                        )
                    } else {
                        LifxApplication.getAnalytics(activity?.application as AnalyticsApplication).sendEvent(
                            "Edit Light Screen",
                            "Edit Light",
                            "Flip Zones",
                            value = 0
                        )
                    }
                }))
            }
            items.add(EntryItem(
                resources.getString(R.string.edit_light_serial_row_label)
            ))
            // The walkthrough row is offered only for devices that support chains or zones.
            // addWalkthroughOption adds further conditions.
            if (light.hasSupport(DeviceCapabilities.FEATURE_DEVICE_CHAIN) || light.hasSupport(
                    DeviceCapabilities.FEATURE_ZONES
                )
            ) {
                addWalkthroughOption(context)
            }

            items.add(EntryItem(resources.getString(R.string.factory_reset_light),
                click = {
                    val activity = activity
                    DialogPrompts.showConfirmDialog(activity, R.string.factory_reset_light, R.string.factory_reset_light_confirm,
                        DialogInterface.OnClickListener { _, which ->
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> {
                                    // FactoryResetCommand runs on its own thread. The light is
                                    // restored, the event is logged, and one back stack entry is
                                    // popped immediately. The activity used here is captured when
                                    // the row is clicked, not when the button is pressed.
                                    Thread { FactoryResetCommand(light).execute() }.start()
                                    restoreLightStates()
                                    if (activity != null) {
                                        LifxApplication.getAnalytics(activity.application as AnalyticsApplication).sendEvent("Edit Light Screen", "Edit Light", "Reset Light")
                                        activity.supportFragmentManager?.popBackStackImmediate()
                                    }
                                }
                            }
                        })
                }))
        }

        /**
         * Adds the walkthrough entry when the light is reachable and the create walkthrough
         * is still to be displayed.
         */
        private fun addWalkthroughOption(context: Context) {
            // Reads the fragment's light field, not the constructor parameter. Both refer to the
            // same light because loadLight sets the field before it creates the adapter. The click
            // turns the preference off, so later loads leave this row out.
            val currentLight = light ?: return
            if (currentLight.reachability.isReachable && AppPreferences.isCreateWalkthroughDisplay(
                    context
                )
            ) {
                items.add(EntryItem(resources.getString(R.string.start_create_tab_walkthrough),
                    click = {
                        AppPreferences.setCreateWalkthroughDisplay(context, false)
                        restoreLightStates()
                        goBack()
                    }))
            }
        }

        override fun getCount(): Int {
            // One more than items, for the footer. getItemViewType maps the position items.size to
            // the footer.
            return items.size + 1
        }

        override fun areAllItemsEnabled(): Boolean {
            // Returning false makes ListView ask isEnabled for each position. The inherited
            // isEnabled returns true for every position, so sections still receive clicks, and
            // invokeClick ignores them.
            return false
        }

        override fun getViewTypeCount(): Int {
            return 3
        }

        override fun getItemViewType(position: Int): Int {
            // Example: with 5 items, positions 0 to 4 map to section or entry by isSection, and
            // position 5 maps to the footer.
            return if (position == items.size) footerViewType else if (items[position].isSection()) sectionViewType else entryViewType
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val viewType = getItemViewType(position)
            // Headers and the footer are inflated fresh on every call; only entry rows reuse
            // convertView. ListView passes convertView only from the same view type, so a reused
            // view here is always an entry row.
            return when (viewType) {
                sectionViewType -> {
                    val sectionItem = items[position] as SectionItem
                    val headerView = LayoutInflater.from(context).inflate(R.layout.layout_edit_light_header, parent, false)
                    // toUpperCase uses the default locale, so the header case follows the device
                    // language.
                    headerView.findViewById<TextView>(R.id.headerLabel).text = sectionItem.getDisplayTitle(context).toUpperCase()
                    applyHeaderMargins(headerView.findViewById(R.id.headerLabel))
                    headerView
                }
                entryViewType -> {
                    val entryItem = items[position] as EntryItem
                    createEntryView(convertView, parent, context, entryItem)
                }
                else -> {
                    createFooterView(parent, context)
                }
            }
        }

        private fun createEntryView(
            convertView: View?,
            parent: ViewGroup,
            context: Context,
            entryItem: EntryItem
        ): View {
            // A recycled row keeps whatever visibility, colours, margins and drawables its
            // previous entry set. The steps below set them again for this entry.
            val entryView = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_edit_light, parent, false)
            val originalName = DisplayUtil.getLightDisplayName(context, light)
            val entryTitleView = entryView.findViewById<TextView>(R.id.text_left_align)
            val entryTextView = entryView.findViewById<EditText>(R.id.edit_text)
            val wifiStrengthEditView = entryView.findViewById<WifiStrengthView>(R.id.wifi_strength_edit_light)
            val entryTextRight = entryView.findViewById<TextView>(R.id.text_right_align)
            val setting = entryView.findViewById<ImageView>(R.id.light_name_notification_icon)

            entryTextView.imeOptions = EditorInfo.IME_ACTION_DONE
            entryTextView.setSingleLine(true)
            // originalName is the light's display name. The focus listener checks it for
            // BRANDED_PREFIX, whichever entry this row shows.
            bindFocusListener(entryTextView, originalName)
            bindEditorAction(entryTextView, setting)
            entryTitleView.text = entryItem.getDisplayTitle(context)
            // Every row's edit field gets its title, but only the name row shows the field.
            // bindEntryState hides it when displayTextView is true.
            entryTextView.setText(entryItem.getDisplayTitle(context))

            applyLeftMargin(entryTitleView)
            applyRightMargin(entryTextRight)

            // Order matters. bindEntryState runs after bindEntryRow and overrides the title and
            // field visibility it set. setSignalStrength runs last and may hide the right text.
            bindEntryRow(
                entryItem,
                entryTitleView,
                entryTextView,
                entryTextRight
            )

            bindEntryState(
                entryItem,
                entryTextRight,
                entryTextView,
                entryTitleView,
                setting
            )

            setSignalStrength(
                entryItem,
                wifiStrengthEditView,
                entryTitleView,
                entryTextRight
            )
            return entryView
        }

        private fun createFooterView(parent: ViewGroup, context: Context): View {
            val footerView = LayoutInflater.from(context).inflate(R.layout.layout_settings_footer, parent, false)
            val footerLabel = footerView.findViewById<TextView>(R.id.footerLabel)
            footerLabel.text = ""
            return footerView
        }
    }

    private fun bindEntryState(
        entryItem: EntryItem,
        entryTextRight: TextView,
        entryTextView: EditText,
        entryTitleView: TextView,
        settingsIcon: ImageView
    ) {
        // The right text is first set to up_to_date. Then it becomes the update prompt in green
        // when the light needs an update, or up_to_date in grey otherwise.
        if (entryItem.updateFirmware) {
            entryTextRight.visibility = View.VISIBLE
            entryTextRight.text = resources.getString(R.string.up_to_date)
            clearDrawables(entryTextRight)
            if (light.needsFirmwareUpdate) {
                entryTextRight.text = resources.getString(R.string.settings_update_firmware)
                entryTextRight.setTextColor(Color.GREEN)
            } else {
                entryTextRight.text = resources.getString(R.string.up_to_date)
                entryTextRight.setTextColor(Color.GRAY)
            }
            applyLeftMargin(entryTitleView)
            entryTitleView.setTextColor(Color.WHITE)
            entryTitleView.gravity = Gravity.LEFT
        }

        if (entryItem.displayTextView) {
            entryTextView.visibility = View.GONE
            entryTitleView.visibility = View.VISIBLE
            settingsIcon.visibility = View.GONE
        } else {
            entryTextView.visibility = View.VISIBLE
            entryTextView.gravity = Gravity.CENTER
            entryTitleView.visibility = View.GONE
            val currentLight = light ?: return
            // For an unreachable light, the name field is grey on black and not focusable, so it
            // cannot be edited. For a reachable light it uses the accent colour.
            if (currentLight.isReachable2()) {
                val context = context
                if (context != null) {
                    entryTextView.setTextColor(ContextCompat.getColor(context, R.color.lifx_blue))
                }
            } else {
                entryTextView.setTextColor(Color.GRAY)
                entryTextView.setBackgroundColor(Color.BLACK)
                entryTextView.isFocusable = false
            }
            val displayName = DisplayUtil.getLightDisplayName(context, currentLight)
            bindNotificationIcon(settingsIcon, displayName, entryTextView, currentLight.isReachable2())
        }
    }

    private fun bindNotificationIcon(
        notificationIcon: ImageView,
        strippedReprName: String,
        EntryTextView: EditText,
        reachable2: Boolean
    ) {
        // Only a reachable light whose display name contains BRANDED_PREFIX shows the icon.
        // Tapping the icon opens the rename warning, focuses the field and moves the cursor to the
        // end of the text. A name without the prefix hides the icon and sets end padding to 0.
        // Each call adds another click subscription.
        if (reachable2) {
            if (strippedReprName.contains(BRANDED_PREFIX)) {
                notificationIcon.visibility = View.VISIBLE
                notificationIcon.clicks().subscribe {
                    EntryTextView.clearFocus()
                    showRenameDialog(EntryTextView)
                    EntryTextView.requestFocus()
                    EntryTextView.isFocusable = true
                    Selection.setSelection(EntryTextView.text as Spannable, EntryTextView.length())
                }
                    .captureIn(disposables)
            } else {
                notificationIcon.visibility = View.GONE
                setNamePadding(EntryTextView, false)
            }
        } else {
            notificationIcon.visibility = View.GONE
        }
    }

    private fun setSignalStrength(
        entryItem: EntryItem,
        wifiStrengthEditView: WifiStrengthView,
        entryTitleView: TextView,
        entryTextRight: TextView
    ) {
        if (entryItem.displayWifiStrength) {
            wifiStrengthEditView.visibility = View.VISIBLE
            entryTitleView.gravity = Gravity.LEFT
            entryTextRight.visibility = View.GONE
            entryTitleView.setTextColor(Color.WHITE)
            applyLeftMargin(entryTitleView)

            // A null signalStrengthOverview, which includes a null light, hides the strength view
            // even on the wifi row.
            val signalStrength = light?.signalStrengthOverview

            if (signalStrength != null) {
                wifiStrengthEditView.setFilledCircles(signalStrength)
            } else {
                wifiStrengthEditView.visibility = View.GONE
            }
        } else {
            wifiStrengthEditView.visibility = View.GONE
        }
    }

    /**
     * Styles a row according to the entry title it shows.
     */
    private fun bindEntryRow(
        entryItem: EntryItem,
        entryTitleView: TextView,
        entryTextView: EditText,
        entryTextRight: TextView
    ) {
        // A row is identified by comparing its title with localised string resources. Cases are
        // tried from top to bottom and the first match wins. A title that matches none only loses
        // single-line mode.
        val title = entryItem.entryTitle.toString()
        when (title) {
            resources.getString(
                R.string.configure_tile
            ), resources.getString(R.string.start_create_tab_walkthrough) -> {
                entryTitleView.visibility = View.VISIBLE
                applyVerticalMargin(entryTitleView)
                entryTextView.visibility = View.GONE
                entryTitleView.gravity = Gravity.CENTER

                val context = context
                if (context != null) {
                    val outValue =
                        TypedValue()
                    // outValue.float reads the resource as a plain float, and the textSize setter
                    // treats that number as sp.
                    context.resources.getValue(R.dimen.edit_light_edit_tile_configuration, outValue, true)
                    entryTitleView.textSize = outValue.float
                    entryTitleView.setTextColor(ContextCompat.getColor(context, R.color.lifx_blue))
                }
                entryTextRight.visibility = View.GONE
            }
            resources.getString(R.string.schedule_description) -> {
                entryTitleView.visibility = View.VISIBLE
                val layoutParams = entryTitleView.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.setMargins(
                    0,
                    resources.getDimension(R.dimen.edit_light_list_item_padding).toInt(),
                    0,
                    0
                )
                val context = context
                if (context != null) {
                    val outValue =
                        TypedValue()
                    context.resources.getValue(R.dimen.edit_light_name_title, outValue, true)
                    entryTitleView.textSize = outValue.float
                }
                entryTitleView.layoutParams = layoutParams
                entryTextView.visibility = View.GONE
                entryTitleView.gravity = Gravity.CENTER
                entryTitleView.setTextColor(Color.GRAY)
                entryTextRight.visibility = View.GONE
            }
            resources.getString(R.string.cloud) -> {
                entryTextRight.visibility = View.VISIBLE
                // cloudStatus was computed once in the adapter's init, so this row does not change
                // until a new adapter is built.
                entryTextRight.text = cloudStatus
                clearDrawables(entryTextRight)
                entryTextRight.setTextColor(Color.GRAY)
                entryTitleView.setTextColor(Color.WHITE)
                entryTitleView.gravity = Gravity.LEFT
                applyLeftMargin(entryTitleView)
            }
            resources.getString(
                R.string.delete_light
            ) -> {
                entryTitleView.visibility = View.VISIBLE
                entryTitleView.gravity = Gravity.CENTER
                entryTitleView.setTextColor(Color.RED)
                entryTextRight.visibility = View.GONE
            }
            resources.getString(R.string.edit_light_button_claim) -> {
                // The label follows isGroupable at draw time: claim in green when true,
                // delete_light in red otherwise. That is why the claim listener redraws the list
                // once isGroupable turns false.
                if (light.isGroupable) {
                    entryTitleView.text = resources.getString(R.string.edit_light_button_claim)
                    entryTitleView.visibility = View.VISIBLE
                    entryTitleView.gravity = Gravity.CENTER
                    entryTitleView.setTextColor(Color.GREEN)
                    entryTextRight.visibility = View.GONE
                } else {
                    entryTitleView.text = resources.getString(R.string.delete_light)
                    entryTitleView.visibility = View.VISIBLE
                    entryTitleView.gravity = Gravity.CENTER
                    entryTitleView.setTextColor(Color.RED)
                    entryTextRight.visibility = View.GONE
                }
            }
            resources.getString(R.string.factory_reset_light) -> {
                entryTitleView.gravity = Gravity.CENTER
                entryTitleView.setTextColor(Color.RED)
                entryTextRight.visibility = View.GONE
            }
            resources.getString(R.string.factory_test) -> {
                entryTitleView.gravity = Gravity.CENTER
                entryTitleView.setTextColor(Color.RED)
                entryTextRight.visibility = View.GONE
            }
            resources.getString(
                R.string.edit_light_location
            ) -> {
                entryTitleView.setTextColor(Color.WHITE)
                applyLeftMargin(entryTitleView)
                entryTitleView.gravity = Gravity.LEFT
                entryTextRight.visibility = View.VISIBLE
                // The row has three states. A groupable light shows requires_cloud. An unreachable
                // light shows the location name in grey with no arrow. A reachable light shows the
                // name in the accent colour with a right arrow, which matches the only state in
                // which the row's click navigates.
                val currentLight = light ?: return
                if (currentLight.isGroupable) {
                    entryTextRight.text = resources.getString(R.string.requires_cloud)
                    clearDrawables(entryTextRight)
                    entryTextRight.setTextColor(Color.GRAY)
                } else {
                    if (!currentLight.reachability.isReachable) {
                        clearDrawables(entryTextRight)
                        entryTextRight.setTextColor(Color.GRAY)
                        entryTextRight.text = light?.locationName
                    } else {
                        val context = context
                        if (context != null) {
                            entryTextRight.setTextColor(ContextCompat.getColor(context, R.color.lifx_blue))
                        }
                        setArrowDrawable(entryTextRight)
                        entryTextRight.text = light?.locationName
                    }
                }
            }
            resources.getString(R.string.edit_light_group) -> {
                entryTextRight.visibility = View.VISIBLE
                entryTitleView.setTextColor(Color.WHITE)
                entryTitleView.gravity = Gravity.LEFT
                applyLeftMargin(entryTitleView)
                // Uses the same three states as the location row, but shows groupName.
                val currentLight = light ?: return
                if (currentLight.isGroupable) {
                    entryTextRight.text = resources.getString(R.string.requires_cloud)
                    clearDrawables(entryTextRight)
                    entryTextRight.setTextColor(Color.GRAY)
                } else {
                    if (!currentLight.reachability.isReachable) {
                        clearDrawables(entryTextRight)
                        entryTextRight.setTextColor(Color.GRAY)
                        entryTextRight.text = light?.groupName
                    } else {
                        val context = context
                        if (context != null) {
                            entryTextRight.setTextColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.lifx_blue
                                )
                            )
                        }
                        setArrowDrawable(entryTextRight)
                        entryTextRight.text = light?.groupName
                    }
                }
            }
            resources.getString(R.string.reverse_strip) -> {
                val context = context ?: return
                val currentLight = light ?: return
                entryTextRight.visibility = View.VISIBLE
                entryTitleView.setTextColor(Color.WHITE)
                entryTitleView.gravity = Gravity.LEFT
                // The text follows the preference read at draw time. That is why the click toggles
                // the preference and then invalidates the list.
                entryTextRight.text = if (AppPreferences.isReverseStripEnabled(currentLight.id, context)) {
                    getString(R.string.strip_right_to_left)
                } else {
                    getString(R.string.strip_left_to_right)
                }
            }
            resources.getString(R.string.edit_infrared_intensity) -> {
                entryTextRight.visibility = View.VISIBLE
                entryTitleView.setTextColor(Color.WHITE)
                entryTitleView.gravity = Gravity.LEFT
                applyLeftMargin(entryTitleView)
                // Uses the same three states as the location row. In the two non-groupable states
                // the text comes from getInfraredIntensityLabel.
                val currentLight = light ?: return
                if (currentLight.isGroupable) {
                    entryTextRight.text = resources.getString(R.string.requires_cloud)
                    clearDrawables(entryTextRight)
                    entryTextRight.setTextColor(Color.GRAY)
                } else {
                    if (!currentLight.reachability.isReachable) {
                        clearDrawables(entryTextRight)
                        entryTextRight.setTextColor(Color.GRAY)
                        entryTextRight.text = getInfraredIntensityLabel()
                    } else {
                        val context = context
                        if (context != null) {
                            entryTextRight.setTextColor(ContextCompat.getColor(context, R.color.lifx_blue))
                        }
                        setArrowDrawable(entryTextRight)
                        entryTextRight.text = getInfraredIntensityLabel()
                    }
                }
            }
            resources.getString(R.string.model) -> {
                var zoneCount = ""
                // Example: a multizone light with 16 zones and product name P shows "P ( 16 "
                // followed by the zones_title text and " )". Any other light shows only the
                // product name.
                if (light?.hasMultiZones == true) {
                    val count = light?.lightZones?.count
                    zoneCount = " ( $count ${getString(R.string.zones_title)} )"
                }
                val deviceLabel = ProductRegistry.getProductName(
                    light?.vendorId,
                    light?.productId
                ) + zoneCount
                entryTextRight.visibility = View.VISIBLE
                entryTextRight.text = deviceLabel
                clearDrawables(entryTextRight)
                entryTextRight.setTextColor(Color.GRAY)
                entryTitleView.gravity = Gravity.LEFT
                entryTitleView.setTextColor(Color.WHITE)
                applyLeftMargin(entryTitleView)
            }
            resources.getString(R.string.edit_light_serial_row_label) -> {
                entryTextRight.visibility = View.VISIBLE
                // Shows the serial number of the light's id, in grey with no drawable.
                entryTextRight.text = light?.id?.serialNumber
                clearDrawables(entryTextRight)
                entryTextRight.setTextColor(Color.GRAY)
                entryTitleView.gravity = Gravity.LEFT
                entryTitleView.setTextColor(Color.WHITE)
                applyLeftMargin(entryTitleView)
            }
            else -> {
                // Any other title only turns off single-line mode on the title. The name row
                // normally lands here because its title is the light's display name.
                entryTitleView.setSingleLine(false)
            }
        }
    }

    private fun clearDrawables(entryTextRight: TextView) {
        // Resource id 0 removes all four compound drawables. This undoes setArrowDrawable on a
        // recycled row.
        entryTextRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    private fun setArrowDrawable(entryTextRight: TextView) {
        entryTextRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.live_tile_arrow_right, 0)
    }

    private fun applyLeftMargin(entryTitle: TextView) {
        val padding =
            resources.getDimension(R.dimen.edit_light_list_item_padding).toInt()
        val titleLeftParams = entryTitle.layoutParams as ConstraintLayout.LayoutParams
        // Replaces all four margins: left, top and bottom get the item padding and right becomes
        // 0. The cast requires the title's parent to be a ConstraintLayout.
        titleLeftParams.setMargins(padding, padding, 0, padding)
        entryTitle.layoutParams = titleLeftParams
    }

    private fun applyRightMargin(entryTitle: TextView) {
        val padding =
            resources.getDimension(R.dimen.edit_light_list_item_padding).toInt()
        val titleLeftParams = entryTitle.layoutParams as ConstraintLayout.LayoutParams
        // Keeps only a right margin; left, top and bottom become 0.
        titleLeftParams.setMargins(0, 0, padding, 0)
        entryTitle.layoutParams = titleLeftParams
    }

    private fun applyVerticalMargin(entryTitle: TextView) {
        val padding =
            resources.getDimension(R.dimen.edit_light_list_item_padding).toInt()
        val titleParams = entryTitle.layoutParams as ConstraintLayout.LayoutParams
        // Sets top and bottom margins to the item padding and clears left and right. It is used
        // for the centred tile and walkthrough rows.
        titleParams.setMargins(0, padding, 0, padding)
        entryTitle.layoutParams = titleParams
    }

    private fun applyHeaderMargins(label: TextView) {
        val padding =
            resources.getDimension(R.dimen.edit_light_list_item_padding).toInt()
        val paddingTop =
            resources.getDimension(R.dimen.edit_light_list_item_header_top_padding).toInt()
        val paddingBottom =
            resources.getDimension(R.dimen.edit_light_list_item_header_bottom_padding).toInt()
        // The cast requires headerLabel's parent in layout_edit_light_header to be a LinearLayout,
        // while the row helpers above require a ConstraintLayout parent.
        val titleParams = label.layoutParams as LinearLayout.LayoutParams
        titleParams.setMargins(padding, paddingTop, 0, paddingBottom)
        label.layoutParams = titleParams
    }

    private fun restoreLightStates() {
        // Called before every navigation away and on pause. It sends the saved states again on
        // each call and does nothing when no state was saved or Day & Dusk applies.
        if (!dayDuskEnabled) {
            savedLightStates?.let {
                RestoreLightStatesCommand(it).execute()
            }
        }
    }

    private var viewCreated: Boolean = false
    private var clientBound: Boolean = false
    /**
     * Assigned only by loadLight. It must be set before any list click, claim callback or
     * reverse-strip toggle reads it.
     */
    private lateinit var editLightAdapter: EditLightAdapter
    /**
     * Shared by the toolbar and the row listeners. It is cleared on unbind, on
     * pause and when a claim completes.
     */
    private val disposables = CompositeDisposable()
    /**
     * Holds the claim listener, which lives until the claim completes or the view is destroyed.
     */
    private val claimDisposables = CompositeDisposable()
    /**
     * Holds the connected or disconnected string. It is set in the EditLightAdapter init and read
     * by bindEntryRow for the cloud row.
     */
    private var cloudStatus = ""

    companion object {

        private val TAG = EditLightFragment::class.java.name
        /**
         * Both keys are built from the class name. TARGET holds the light id as a string, and
         * ENABLE_PULSE_KEY holds whether to pulse.
         */
        val TARGET = "$TAG.target"
        val ENABLE_PULSE_KEY = "${TAG}ENABLE_PULSE"
        /**
         * A display name containing this text gets the rename notification icon and the padding
         * reserved for it.
         */
        private const val BRANDED_PREFIX = "LIFX"
        private const val PULSE_DURATION = 4000L
        private const val PULSE_MINIMUM_BRIGHTNESS = 0.2f
        private const val PULSE_MAXIMUM_BRIGHTNESS = 0.8f

        fun newInstance(light: Light, enablePulse: Boolean): EditLightFragment {
            // Only the id and the pulse flag go into the arguments. loadLight looks the light up
            // again through the client, so a recreated fragment can rebuild its list from its
            // arguments.
            val args = Bundle()
            args.putString(TARGET, light.id.toString())
            args.putBoolean(ENABLE_PULSE_KEY, enablePulse)
            val fragment = EditLightFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
