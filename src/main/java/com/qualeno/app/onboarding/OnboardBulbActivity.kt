/*
 * Runs the screen that joins a fresh light to the user's wifi. It gathers the target network,
 * password, location and group into an OnboardingTarget, hands that to a
 * ReactiveOnboardingProcessor, and answers the processor's callbacks with progress rows, dialogs
 * and the activity result. onCreate builds the target from intent extras and the current
 * connection. Each onResume rebinds click handlers, registers the wifi receiver, binds LifxService
 * for its Client and starts a scan, and onPause and onStop undo these in turn. Scan results fill
 * the network picker and may choose a default network. Both the cancel and the finish paths
 * restore the client's networking and may rejoin the phone's original wifi before closing.
 */
package com.qualeno.app.onboarding

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.view.View
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.edit.tile.TileConfigurationFragment
import com.qualeno.core.Client
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Entity
import com.qualeno.core.entity.FirmwareChannels
import com.qualeno.core.entity.Group
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.command.EnableDayDuskCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.structle.Wifi
import com.qualeno.core.util.LogBuffer
import com.qualeno.extensions.backStackChanges
import com.qualeno.extensions.clickToObservable
import com.qualeno.extensions.textChangeListener
import com.qualeno.lifx.R
import com.qualeno.lifx.onboarding.FreshDevice
import com.qualeno.lifx.onboarding.WifiConnection
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo
import com.qualeno.lifx.util.NetworkUtil

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.LinkedList

/**
 * Strips colons from a colon-separated hardware address before building a device LUID with the
 * default site, so "aa:bb:cc" is parsed as "aabbcc".
 */
fun String.toLuid() : LUID {
    return LUID.createDeviceLUIDWithDefaultSiteID(this.replace(":", ""));
}

class OnboardBulbActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener, OnboardingListViewFragment.ListViewResult, OnboardingProcessorListener {
    /**
     * When the processor reports a cancel, the form is swapped for the manual wifi switch prompt
     * with the first retry header.
     */
    override fun onCancelled() {
        showManualWifiPrompt(R.string.onboard_header_title_retry1)
    }

    override fun getTarget(): OnboardingTarget = _target

    /**
     * Built once in onCreate. Every other member reads or changes this same instance, and the
     * processor receives it through start, configureAndStart and restart.
     */
    private lateinit var _target: OnboardingTarget
    /**
     * Set false in onCreate and read in onResume, where true would force an extra refreshViews.
     */
    private var refreshPending = false
    /**
     * Set once the poor-network warning has been shown, so later connect taps go straight to
     * startOnboarding.
     */
    var isIgnoreWarning = false
    lateinit var targetBulbSsid: String
    var activeLocation: LUID? = null
        private set
    lateinit var wifi: WifiManager
    private var locationName: String? = null
    private var wifiScanReceiver: WifiScanReceiver? = null

    /**
     * Id of the wifi the phone was on at start, or NO_NETWORK_ID when none was captured. It gates
     * the reconnect in onBackStackChanged and the wifi_id extra on cancel.
     */
    private var networkId = NO_NETWORK_ID
    /**
     * SSID of the starting connection with quotes removed. While it is null, processScanResults
     * makes the strongest scanned network the target instead.
     */
    private var connectedSsid: String? = null
    private var connectedBssid: String? = null
    private var passwordChanged = false
    /**
     * True from startOnboarding onward. It stops scan results from changing the form and makes
     * onResume either restart the processor or re-prompt.
     */
    private var onboardingInProgress = false

    private var client: Client? = null
    private var processor: ReactiveOnboardingProcessor? = null

    /**
     * Distinct 2.4 GHz networks from the latest scan, sorted by SSID. It stays empty until a scan
     * finds at least one such network.
     */
    private var wifiNetworks: List<WifiNetwork> = emptyList()

    /**
     * Holds the view click subscriptions and the dialog work. It is cleared in onPause, which is
     * why onResume binds them again.
     */
    val disposables = CompositeDisposable()
    /**
     * Holds the LifxService binding; clearing it in onStop runs unbindService.
     */
    private val resumeDisposables = CompositeDisposable()

    /**
     * Every distinct progress message shown so far. It is used only to detect the first message
     * and repeats of the newest one.
     */
    private val statusMessages = LinkedList<String>()

    companion object {
        private var NO_NETWORK_ID = -1
        private var LOG_TAG = "Onboarding"
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        refreshPending = false

        setContentView(R.layout.onboard_bulb)

        val color = ContextCompat.getColor(applicationContext, R.color.white)
        val wifiTriangle = findViewById(R.id.wifi_triangle) as ImageView
        wifiTriangle.colorFilter = LightingColorFilter(color, color)
        val bulbTriangle = findViewById(R.id.bulb_name_triangle) as ImageView
        bulbTriangle.colorFilter = LightingColorFilter(color, color)

        val bulbBssid = intent.getStringExtra("onboard_bssid")
        targetBulbSsid = intent.getStringExtra("onboard_ssid")
        val activeLocationString = intent.getStringExtra("active_location")
        // A missing string, or the fixed string shown, leaves activeLocation null; any other value
        // is parsed as a LUID.
        if (activeLocationString != null && activeLocationString != "00000000000000000000000000000000") {
            activeLocation = LUID(activeLocationString)
        }
        locationName = intent.getStringExtra("active_location_name")
        // A missing name or the literal "Current Network" is replaced by the localized default
        // name.
        if (locationName == null || locationName == "Current Network") {
            locationName = getString(R.string.default_location_name)
        }

        wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // The current network is captured only when the phone is not already on a fresh device's
        // network and the caller flagged the current wifi as 2.4 GHz. Otherwise connectedSsid
        // stays null and the scan chooses the network.
        if (!NetworkUtil.isConnectedToFreshDevice(applicationContext) && intent.getBooleanExtra("onboard_current_wifi_2_4_ghz", false)) {
            val connectionInfo = wifi.connectionInfo
            if (connectionInfo != null) {
                // Only a completed supplicant association counts as connected. The quotes that
                // WifiInfo wraps around the SSID are stripped so it matches scan results and saved
                // password keys.
                if (connectionInfo.supplicantState === SupplicantState.COMPLETED) {
                    // Wifi is connected. Use information
                    connectedSsid = connectionInfo.ssid.replace("\"", "")
                    if (connectionInfo.bssid != null) {
                        connectedBssid = connectionInfo.bssid.replace("\"", "")
                    }
                    networkId = connectionInfo.networkId
                }
            }
        }

        // With connectedSsid null this yields null; for an SSID with nothing saved it yields an
        // empty string.
        val password = loadPassword(connectedSsid)
        val wifiSecurity: Wifi.Security?
        if (connectedSsid != null) {
            wifiSecurity = NetworkUtil.getCurrentSecurity(applicationContext)
        } else {
            wifiSecurity = null
        }

        // The target is built from the bulb's BSSID (used both as its LUID and raw), the bulb
        // SSID, the captured network, security and password, and the active location. It has no
        // group yet and an empty group name, and its light name is the short serial taken from the
        // bulb SSID.
        _target = OnboardingTarget(
                bulbBssid.toLuid(),
                targetBulbSsid,
                bulbBssid,
                connectedSsid,
                wifiSecurity,
                password,
                activeLocation,
                null,
                locationName,
                "",
                LUID.getShortSerialNumber(targetBulbSsid)
        )

        // A bulb SSID containing this marker gets an alternate header background.
        if (target.lightSSID.contains("MaxusEF_AP")) {
            val headerImage = findViewById(R.id.onboard_header_image) as RelativeLayout
            headerImage.background = ContextCompat.getDrawable(applicationContext, R.drawable.interlite_onboard)
        }

        // Registered so that popping a pushed fragment triggers onBackStackChanged, which may
        // rejoin the original wifi.
        supportFragmentManager.addOnBackStackChangedListener(this)

        refreshViews()

        // Created here but registered only in onResume and unregistered in onPause.
        wifiScanReceiver = WifiScanReceiver()
        LogBuffer.i("ONBOARDING", "onCreate")
    }

    /**
     * Called from every onResume. The subscriptions captured in disposables are cleared in
     * onPause, so each resume binds them again.
     */
    private fun bindViewListeners() {

        val manualPromptOkButton = findViewById(R.id.manual_switch_ok) as Button
        // The manual prompt's OK logs the step, restores the form layout and opens the system wifi
        // settings. On return, onResume checks whether the phone joined the bulb.
        manualPromptOkButton.clickToObservable().subscribe {
            onError("Opened Wifi Settings")
            showBulbDetails()
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }.captureIn(disposables)

        val wifiSelectionView = findViewById(R.id.network_ssid_container) as RelativeLayout
        wifiSelectionView.clickToObservable().subscribe {
            val dialog = OnboardingListViewWifiFragment()
            val wifi_neworks_list = ArrayList<SpinnerItem>()
            // With no scan results yet, only a toast is shown. Otherwise the SSIDs are passed as
            // SpinnerItems to a list fragment pushed onto the back stack.
            if (wifiNetworks.isEmpty()) {

                Toast.makeText(
                        applicationContext,
                        applicationContext.getString(R.string.onboard_scanning_wifi),
                        Toast.LENGTH_LONG).show()
            } else {
                // pass in a list of networks
                for (net in wifiNetworks) {
                    wifi_neworks_list.add(SpinnerItem(net.ssid))
                }
                val bundle = Bundle()
                bundle.putParcelableArrayList("list_items_key", wifi_neworks_list)
                dialog.arguments = bundle

                // Add fragment to back stack
                val fragmentManager = supportFragmentManager
                fragmentManager.beginTransaction()
                        .replace(R.id.onboarding_container, dialog)
                        .addToBackStack(OnboardingListViewWifiFragment::class.java.toString())
                        .commit()
                // Runs the commit immediately rather than later, so the fragment is in place
                // before the click handler returns.
                fragmentManager.executePendingTransactions()
            }
        }.captureIn(disposables)

        val bulbDetailsView = findViewById(R.id.bulb_details_container) as RelativeLayout
        val groupDetailsView = findViewById(R.id.location_and_group_container) as LinearLayout
        bulbDetailsView.clickToObservable()
                .mergeWith(groupDetailsView.clickToObservable())
                .subscribe {
                    // Saves the typed password to preferences and to the target first, because
                    // refreshViews prefers target.password when this form is shown again.
                    savePassword()
                    val dialog = BulbDetailsFragment()

                    // Add fragment to back stack
                    val fragmentManager = supportFragmentManager
                    fragmentManager.beginTransaction()
                            .replace(R.id.onboarding_container, dialog)
                            .addToBackStack(BulbDetailsFragment::class.java.toString())
                            .commit()
                    fragmentManager.executePendingTransactions()
                }.captureIn(disposables)

        val passwordShowButton = findViewById(R.id.password_show) as ImageButton
        passwordShowButton.clickToObservable().subscribe {
            val savedPassword = loadPassword(target.wifiSSID)

            // Before the field is revealed, it is cleared if the user has edited it or if it still
            // holds the saved password for the SSID. The input type then switches to plain text.
            if (passwordChanged || savedPassword != null && savedPassword == password!!.text.toString()) {
                password?.setText("")
            }
            password?.inputType = InputType.TYPE_CLASS_TEXT
        }

        val cancelButton = findViewById(R.id.cancel) as Button
        cancelButton.clickToObservable().subscribe {
            cancelOnboarding()
        }.captureIn(disposables)

        //prompt cancel button
        val promptCancelButton = findViewById(R.id.manual_switch_cancel) as Button
        promptCancelButton.clickToObservable().subscribe {
            cancelOnboarding()
        }.captureIn(disposables)

        val connectButton = findViewById(R.id.connect) as Button
        connectButton.clickToObservable().subscribe {
            // On the first tap while the poor-network test is enabled, a warning is shown instead
            // and isIgnoreWarning is set, so the next tap goes straight through.
            if (!isIgnoreWarning && WifiConnection.instance.isPoorNetworkTestEnabled(this)) {
                isIgnoreWarning = true
                val builder = AlertDialog.Builder(this)
                        .setTitle(R.string.onboard_network_problem_title)
                        .setMessage(R.string.onboard_network_problem)

                val wifiIntent = Intent(Settings.ACTION_WIFI_IP_SETTINGS)

                // The settings and ignore buttons are offered only if some activity can handle the
                // wifi IP settings intent. Otherwise OK simply proceeds.
                if (packageManager.resolveActivity(wifiIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    builder.setPositiveButton(R.string.onboard_network_settings) { dialog, which -> startActivity(wifiIntent) }
                            .setNegativeButton(R.string.onboarding_ignore_warning) { dialog, which -> startOnboarding() }
                } else {
                    builder.setPositiveButton(R.string.ok) { dialog, which -> startOnboarding() }
                }
                builder.show()
            } else {
                startOnboarding()
            }
        }.captureIn(disposables)

        // Any text edit sets passwordChanged, which later makes the show button clear the field.
        if (password != null) {
            password!!.textChangeListener().subscribe {
                passwordChanged = true
            }.captureIn(disposables)
        }
    }

    /**
     * Looked up on every access.
     */
    private val password: EditText?
        get() = findViewById(R.id.password) as EditText?

    private fun startOnboarding() {
        // A run needs a network and, unless the network is open, a non-empty password. If either
        // is missing, only a toast is shown.
        if (_target.wifiSSID == null) {
            Toast.makeText(this, R.string.no_network_selected, Toast.LENGTH_LONG)
                    .show()
        } else if (_target.wifiSecurity != Wifi.Security.OPEN && password!!.text.toString().isEmpty()) {
            Toast.makeText(this, R.string.network_requires_password, Toast.LENGTH_LONG)
                    .show()
        } else {
            // A processor is created only once the LifxService client is bound. Without one, the
            // safe calls to the processor below do nothing.
            if (client != null) {
                processor = ReactiveOnboardingProcessor(applicationContext, this)
            }

            // Wait until the firmware needed by this bulb has been downloaded
            val firmwareFile = OnboardingUtil.firmwareFileForSsid(target.lightSSID)
            // If this bulb SSID needs a firmware file that is not yet under
            // filesDir/otav2/<channel>/, only a progress row is shown and the user must tap
            // connect again.
            if (firmwareFile != null) {
                val fileName = applicationContext.filesDir.path + "/otav2/" + FirmwareChannels.INSTANCE.getLCM2() + "/" + firmwareFile
                if (!File(fileName).exists()) {
                    onError("Waiting for firmware")
                    onProgress(R.string.onboarding_downloading_payloads)
                    return
                }
            }
            onError("Started")
            setFormEnabled(false)
            onboardingInProgress = true
            // The app client's networking is disabled and disconnected for the run; restoreNetwork
            // turns it back on.
            if (client != null) {
                client!!.setNetworkEnabled(false)
                client!!.disconnect()
            }

            savePassword()

            // If the phone is already joined to the bulb's SSID the processor starts directly;
            // otherwise configureAndStart is called instead.
            if (NetworkUtil.isConnectedToSsid(applicationContext, targetBulbSsid)) {
                processor?.start(_target)
            } else {
                processor?.configureAndStart(_target)
            }
        }
    }

    /**
     * Only logs the action string to analytics under the Onboarding tag. It is used for ordinary
     * steps as well as failures.
     */
    override fun onError(action: String) {
        LifxApplication.getAnalytics(application as AnalyticsApplication).log(LOG_TAG + " - " + action)
    }

    /**
     * Passwords are stored per SSID under "wifi_password" plus the SSID. A null SSID gives null,
     * and an SSID with nothing stored gives the empty default.
     */
    private fun loadPassword(ssid: String?): String? {
        if (ssid == null) {
            return null
        }
        return PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .getString("wifi_password" + ssid, "")
    }

    /**
     * Copies the target into the form. A password already on the target wins over the stored one,
     * so values kept on the target survive a refresh.
     */
    private fun refreshViews() {
        val wifiSSID = _target.wifiSSID
        val wifiSsidTextView = findViewById(R.id.network_ssid) as TextView
        wifiSsidTextView.text = wifiSSID

        val passwordString = loadPassword(wifiSSID) ?: ""
        password!!.setText(if (target.password != null) target.password else passwordString)

        val bulbNameTextView = findViewById(R.id.bulb_details) as TextView
        bulbNameTextView.text = _target.lightName

        val bulbSsidTextView = findViewById(R.id.bulb_ssid) as TextView
        bulbSsidTextView.text = _target.lightSSID

        val groupNameTextView = findViewById(R.id.location_and_group) as TextView
        // Shows "location - group". Before a client binds, the group part is the empty string set
        // in onCreate.
        groupNameTextView.text = _target.locationName + " - " + _target.groupName
    }

    /**
     * Clears view subscriptions, stops wifi broadcasts, restores the client network and cancels
     * the processor, so leaving for the wifi settings stops any run. onResume restarts it when
     * onboardingInProgress is set.
     */
    public override fun onPause() {
        disposables.clear()

        unregisterReceiver(wifiScanReceiver)

        restoreNetwork()

        LogBuffer.i("ONBOARDING", "onPause")

        super.onPause()
    }

    /**
     * Locks or unlocks every input while a run is in progress; connect and cancel turn grey when
     * disabled.
     */
    private fun setFormEnabled(enabled: Boolean) {
        password!!.isEnabled = enabled
        var imgWifi = findViewById(R.id.wifi_triangle) as ImageView
        imgWifi.isEnabled = enabled
        findViewById<View>(R.id.network_ssid).isEnabled = enabled
        var bulbDetailsTextView = findViewById(R.id.bulb_details) as TextView
        bulbDetailsTextView.isEnabled = enabled
        var imgBulb = findViewById(R.id.bulb_name_triangle) as ImageView
        imgBulb.isEnabled = enabled
        findViewById<View>(R.id.connect).isEnabled = enabled
        findViewById<View>(R.id.cancel).isEnabled = enabled
        findViewById<View>(R.id.network_ssid_container).isEnabled = enabled
        findViewById<View>(R.id.bulb_details_container).isEnabled = enabled
        findViewById<View>(R.id.location_and_group_container).isEnabled = enabled

        val connectButton = findViewById(R.id.connect) as Button
        connectButton.setTextColor(if (enabled) ContextCompat.getColor(applicationContext, R.color.lifx_blue) else Color.GRAY)

        val cancelButton = findViewById(R.id.cancel) as Button
        cancelButton.setTextColor(if (enabled) ContextCompat.getColor(applicationContext, R.color.lifx_blue) else Color.GRAY)

        var passwordShowButton = findViewById(R.id.password_show) as ImageButton
        passwordShowButton.isEnabled = enabled
    }

    /**
     * Writes the password under the current SSID's key and onto the target; apply() saves
     * asynchronously.
     */
    private fun savePassword() {
        val pwd = password!!.text.toString()

        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .edit()
                .putString("wifi_password" + _target.wifiSSID, pwd)
                .apply()
        _target.password = pwd
    }

    override fun onStop() {
        resumeDisposables.clear()
        super.onStop()
    }

    /**
     * Each resume rebinds listeners, registers for scan and connection broadcasts, binds
     * LifxService, and then either requests location permission or starts a scan.
     */
    override fun onResume() {
        bindViewListeners()

        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)

        registerReceiver(wifiScanReceiver, intentFilter)

        // The bind is wrapped in an Observable whose cancellation unbinds, so disposing
        // resumeDisposables in onStop releases the service. Flag 0 means this bind does not create
        // the service.
        Observable.create(ObservableOnSubscribe<ServiceBindInfo<LifxService>> { emitter ->
            val connection = ObservableServiceConnection(emitter, LifxService::class.java)
            val intent = Intent(this@OnboardBulbActivity, LifxService::class.java)
            bindService(intent, connection, 0)
            emitter.setCancellable { unbindService(connection) }
        }).subscribe { info ->
            val service = info.value
            client = service?.client
            if (client != null) {
                // The first group of the active location becomes the target group. With no
                // location or no groups, only the name "Room 1" is set and groupId stays as it
                // was.
                var groups: List<Group>? = null
                if (activeLocation != null) {
                    groups = client!!.getGroups(activeLocation!!)
                }
                if (groups != null && !groups.isEmpty()) {
                    val group = groups[0]
                    this@OnboardBulbActivity.target.groupId = group.id
                    this@OnboardBulbActivity.target.groupName = group.name
                } else {
                    this@OnboardBulbActivity.target.groupName = "Room 1"
                }
                refreshViews()
            }
        }.captureIn(resumeDisposables)

        if (refreshPending) {
            refreshViews()
        }
        super.onResume()

        // From Android M, if coarse location is not granted, a permission request with code 1 is
        // made instead of a scan. Otherwise a scan starts at once and its results arrive through
        // WifiScanReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        } else {
            wifi.startScan()
        }

        // On return during a run, the processor restarts if the phone is on the bulb's network.
        // Otherwise the manual switch prompt is shown and the form is unlocked.
        if (onboardingInProgress) {
            if (NetworkUtil.isConnectedToSsid(applicationContext, targetBulbSsid)) {
                processor?.restart(_target)
            } else {
                showManualWifiPrompt(R.string.onboard_header_title_retry1)
                setFormEnabled(true)
            }
        }

        LogBuffer.i("ONBOARDING", "onResume")
    }

    /**
     * Lists only the locations the user owns, as name and id string; empty when no client is
     * bound.
     */
    fun getLocationSpinnerItems(): ArrayList<SpinnerItem> {
        val locationSpinnerItems = ArrayList<SpinnerItem>()
        if (client != null) {
            for (location in client!!.locations) {
                if (location.isOwnedByUser) {
                    locationSpinnerItems.add(SpinnerItem(location.name, location.id.toString()))
                }
            }
        }
        return locationSpinnerItems
    }

    /**
     * Returns an empty list when no client is bound, no location is given, or the client has no
     * groups for it.
     */
    fun getGroupSpinnerItems(locationLuid: LUID?): ArrayList<SpinnerItem> {
        val groupSpinnerItems = ArrayList<SpinnerItem>()
        if (client == null || locationLuid == null) {
            return groupSpinnerItems
        }

        val groups = client!!.getGroups(locationLuid) ?: return groupSpinnerItems

        for (group in groups) {
            groupSpinnerItems.add(SpinnerItem(group.name, group.id.toString()))
        }

        return groupSpinnerItems
    }

    /**
     * Logs the cancel, tries to rejoin the original wifi, and restores the client and processor.
     * It then returns RESULT_CANCELED, with the original network id when one was captured.
     */
    protected fun cancelOnboarding() {
        onError("Cancelled")
        onBackStackChanged()
        restoreNetwork()
        val data = Intent()
        if (networkId != OnboardBulbActivity.NO_NETWORK_ID) {
            data.putExtra("wifi_id", networkId)
        }
        setResult(Activity.RESULT_CANCELED, data)
        finish()
    }

    /**
     * Reverses startOnboarding by re-enabling and reconnecting the client and cancelling any
     * processor. It runs on every pause, cancel and finish.
     */
    private fun restoreNetwork() {
        if (client != null) {
            client!!.setNetworkEnabled(true)
            client!!.reconnect()
        }

        if (processor != null) {
            processor!!.cancel()
        }
    }

    /**
     * Each processor callback builds its dialog inside runOnUiThread, so it can be called from any
     * thread. This one shows a non-cancelable claim-failed dialog, and OK finishes the activity
     * without setting a result.
     */
    override fun onTargetConnected(target: OnboardingTarget) {
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.onboard_finalise_claim_failed_header)
            builder.setMessage(R.string.onboard_finalise_claim_failed)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok) { dialog, id -> finish() }
            builder.create().show()
        }
    }

    /**
     * Shows a non-cancelable unclaimable-firmware dialog; OK finishes the activity.
     */
    override fun onTargetSaved(target: OnboardingTarget) {
        runOnUiThread {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.onboard_finalise_legacy_firmware_header)
            builder.setMessage(R.string.onboard_finalise_unclaimable_firmware)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok) { dialog, id -> finish() }
            builder.create().show()
        }
    }

    /**
     * There are three outcomes. A null light id shows the legacy firmware dialog. A target already
     * marked selected gets a final timeout dialog that offers only abort. Otherwise the user may
     * retry detection through the processor or abort.
     */
    override fun onTargetDetected(target: OnboardingTarget) {
        runOnUiThread {
            if (target.lightId == LUID.NULL) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.onboard_finalise_legacy_firmware_header)
                builder.setMessage(R.string.onboard_finalise_legacy_firmware)
                        .setCancelable(false)
                        .setNegativeButton(R.string.ok) { dialog, id -> finish() }
                builder.create().show()
            } else if (target.isSelected) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.onboard_finalise_timeout_after_retry_header)
                builder.setMessage(R.string.onboard_finalise_timeout_after_retry)
                        .setCancelable(false)
                        .setNegativeButton(R.string.onboard_finalise_abort_after_error) { dialog, id -> finish() }
                builder.create().show()
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.onboard_finalise_timeout_header)
                builder.setMessage(R.string.onboard_finalise_timeout).setCancelable(false)
                        .setPositiveButton(R.string.onboard_finalise_retry_after_error) { dialog, id ->
                            processor?.retryLightDetection(target)
                            dialog.cancel()
                        }
                        .setNegativeButton(R.string.onboard_finalise_abort_after_error) { dialog, id -> finish() }
                builder.create().show()
            }
        }
    }

    /**
     * Linear fade from transparent to opaque over 750 ms, used when the first progress row
     * appears.
     */
    fun createFadeInAnimation(): Animation {
        val fadeIn = AlphaAnimation(0.0f, 1.0f)
        fadeIn.interpolator = LinearInterpolator()
        fadeIn.duration = 750
        return fadeIn
    }

    /**
     * The status area fades in only for the first message. A message equal to the newest one is
     * ignored; otherwise the previous row gets its check mark and a new row with a spinner is
     * appended.
     */
    override fun onProgress(progressCode: Int) {
        runOnUiThread {
            if (statusMessages.size == 0) {
                (this@OnboardBulbActivity.findViewById(R.id.status_container) as LinearLayout).startAnimation(createFadeInAnimation())
                (this@OnboardBulbActivity.findViewById(R.id.status_container) as LinearLayout).visibility = android.view.View.VISIBLE
            }
            val message = resources.getString(progressCode)
            if (statusMessages.lastOrNull() != message) {
                statusMessages.add(message)
                removeLastStatusMessage()
                addStatusMessage(message)
            }
        }
    }

    /**
     * Nothing is removed here: the newest row, if it is an OnboardingStateMessage, swaps its
     * spinner for a check mark.
     */
    private fun removeLastStatusMessage() {
        val status_container = this@OnboardBulbActivity.findViewById(R.id.status_container) as LinearLayout
        if (status_container.childCount > 0) {
            val osm = (this@OnboardBulbActivity.findViewById(R.id.status_container) as LinearLayout)
                    .getChildAt((this@OnboardBulbActivity.findViewById(R.id.status_container) as LinearLayout).childCount - 1) as? OnboardingStateMessage
            osm?.showChecked()
        }
    }

    private fun addStatusMessage(text: String) {
        val osm = OnboardingStateMessage(this@OnboardBulbActivity)
        osm.textView.text = text
        (this@OnboardBulbActivity.findViewById(R.id.status_container) as LinearLayout).addView(osm)
        // Caps the container at nine children. When a tenth is added, the child at index 2 is
        // removed, so the first two children stay and the oldest row after them goes; children 0
        // to 9 become 9 children.
        if ((this@OnboardBulbActivity.findViewById(R.id.status_container) as LinearLayout).childCount > 9) {
            (this@OnboardBulbActivity.findViewById(R.id.status_container) as LinearLayout).removeViewAt(2)
        }
    }

    /**
     * Logged as Completed. Looks up the onboarded light and offers the day/dusk dialog and the
     * tile setup, finishing at once only when neither is shown.
     */
    override fun onTargetFailed(target: OnboardingTarget) {
        onError("Completed")

        val light = if (client != null) {
            client!!.getLight(target.lightId)
        } else null
        // Kotlin's or does not short-circuit, so the tile setup check runs even when the day/dusk
        // dialog is shown.
        val show = if (client != null && light != null) showDayDuskDialog(client!!, light) or showTileConfiguration(light) else false
        if (!show) {
            finishSuccess(target)
        }
    }

    /**
     * Restores the client and sets RESULT_OK, with the target's location id when one is set. It
     * then tries to rejoin the original wifi and closes.
     */
    private fun finishSuccess(target: OnboardingTarget) {
        restoreNetwork()
        val data = Intent()
        val locationId = target.locationId
        if (locationId != null) {
            data.putExtra("location_id", locationId.toString())
        }
        setResult(Activity.RESULT_OK, data)
        onBackStackChanged()
        finish()
    }

    /**
     * For lights with the device chain capability, pushes the tile configuration fragment. The
     * activity then finishes successfully once the back stack is empty again, for example after
     * back is pressed from that fragment.
     */
    private fun showTileConfiguration(light: Light): Boolean {
        if (light.hasSupport(DeviceCapabilities.FEATURE_DEVICE_CHAIN)) {
            // Add fragment to back stack
            supportFragmentManager.beginTransaction()
                    .replace(R.id.onboarding_container, TileConfigurationFragment.newInstance(light.id.toString(), true), TileConfigurationFragment.tag)
                    .addToBackStack(TileConfigurationFragment.tag)
                    .commit()

            // Catch back button and finish the activity rather than just backstack stuff
            val o = supportFragmentManager.backStackChanges()
            val subscribe = o.subscribe {
                if (supportFragmentManager.backStackEntryCount == 0) {
                    finishSuccess(target)
                }
            }
            subscribe.captureIn(disposables)
            return true
        }
        return false
    }

    /**
     * The dialog is offered only when the light supports enabling day/dusk on claim and none of
     * the light, its group or its location already has it enabled. However the dialog ends, the
     * activity then finishes successfully.
     */
    private fun showDayDuskDialog(client: Client, light: Light): Boolean {
        val group = client.getGroup(light.groupID)
        val location = client.getLocation(light.locationId)
        val lightEnabled = client.dayDuskEnabled(light)
        val groupEnabled = if (group != null) client.dayDuskEnabled(group) else false
        val locationEnabled = if (location != null) client.dayDuskEnabled(location) else false

        if (light.hasSupport(DeviceCapabilities.FEATURE_ENABLE_DAY_DUSK_SCHEDULES_ON_CLAIM)) {
            if (!lightEnabled && !groupEnabled && !locationEnabled) {
                showDayDuskEnableDialog(this@OnboardBulbActivity, client, light).subscribe(Consumer {
                    finishSuccess(target)
                }).captureIn(disposables)
                return true
            }
        }
        return false
    }

    /**
     * Shows a dialog offering to enable day/dusk schedules for the given entity.
     *
     * @return Single<Boolean> that emits true once the schedules are enabled, or false if the user cancels or enabling fails
     */
    fun showDayDuskEnableDialog(context: Context, client: Client, entity: Entity): Single<Boolean> {
        // Emits true only after EnableDayDuskCommand completes. The negative button, a cancel by
        // back or outside touch, and a failing command all emit false. Disposing the Single
        // dismisses the dialog.
        return Single.create { emitter ->
            val builder = AlertDialog.Builder(context)
                    .setTitle(R.string.day_dusk_onboarding_title)
                    .setMessage(context.getString(R.string.day_dusk_onboarding_description))

            emitter.let { subscriber ->
                builder.setPositiveButton("Ok") { dialog1, id ->
                    EnableDayDuskCommand(client, entity).createCompletable().subscribe({ subscriber.onSuccess(true) }, { subscriber.onSuccess(false) }).captureIn(disposables)
                }

                builder.setNegativeButton("Cancel") { dialog, id -> subscriber.onSuccess(false) }
                builder.setOnCancelListener { subscriber.onSuccess(false) }

                val ad = builder.create()
                subscriber.setCancellable { ad.dismiss() }

                ad.show()
            }
        }
    }

    /**
     * Switches to the manual switch view: the form is hidden, the prompt and its OK button are
     * shown, the status area is made invisible, and the texts are filled with the bulb SSID and
     * the given header string.
     */
    fun showManualWifiPrompt(message_id: Int) {

        val onboardFormView = findViewById(R.id.onboard_form) as LinearLayout
        onboardFormView.visibility = View.GONE
        val promptView = findViewById(R.id.manual_wifi_prompt) as LinearLayout
        promptView.visibility = View.VISIBLE
        val statusView = findViewById(R.id.status_container) as LinearLayout
        statusView.visibility = View.INVISIBLE
        val confirmCancel = findViewById(R.id.manual_switch_ok) as Button
        confirmCancel.visibility = View.VISIBLE
        val textView = findViewById(R.id.manual_wifi_switch_text) as TextView
        textView.text = resources.getString(R.string.onboarding_manual_wifi_switch, target.lightSSID)

        val headerView1 = findViewById(R.id.material_header_text_1) as TextView
        headerView1.text = resources.getString(message_id)
        val headerView2 = findViewById(R.id.material_header_text_2) as TextView
        headerView2.text = resources.getString(R.string.onboarding_manual_switch_header2, target.lightSSID)
    }

    /**
     * A processor disconnect only re-renders the form from the target.
     */
    override fun onDisconnected() {
        refreshViews()
    }

    /**
     * Shows the prompt view with the upgrade-failed header and details, and hides its OK button.
     */
    override fun onSucceeded() {
        val onboardFormView = findViewById(R.id.onboard_form) as LinearLayout
        onboardFormView.visibility = View.GONE
        val statusView = findViewById(R.id.status_container) as LinearLayout
        statusView.visibility = View.INVISIBLE
        val promptView = findViewById(R.id.manual_wifi_prompt) as LinearLayout
        promptView.visibility = View.VISIBLE
        val confirmCancel = findViewById(R.id.manual_switch_ok) as Button
        confirmCancel.visibility = View.GONE
        val textView = findViewById(R.id.manual_wifi_switch_text) as TextView
        textView.text = resources.getString(R.string.onboarding_upgrade_failed_details)
        val headerView1 = findViewById(R.id.material_header_text_1) as TextView
        headerView1.text = resources.getString(R.string.onboarding_upgrade_failed_header1)
        val headerView2 = findViewById(R.id.material_header_text_2) as TextView
        headerView2.text = resources.getString(R.string.onboarding_upgrade_failed_header2)
    }

    /**
     * Restores the form and the status area and hides the prompt, undoing showManualWifiPrompt's
     * layout.
     */
    private fun showBulbDetails() {
        val onboardFormView = findViewById(R.id.onboard_form) as LinearLayout
        onboardFormView.visibility = View.VISIBLE
        val promptView = findViewById(R.id.manual_wifi_prompt) as LinearLayout
        promptView.visibility = View.GONE
        val statusView = findViewById(R.id.status_container) as LinearLayout
        statusView.visibility = View.VISIBLE
        val headerView1 = findViewById(R.id.material_header_text_1) as TextView
        headerView1.text = resources.getString(R.string.onboard_choose_bulb)
        val headerView2 = findViewById(R.id.material_header_text_2) as TextView
        headerView2.text = resources.getString(R.string.onboarding_manual_switch_header2, target.lightSSID)
    }

    /**
     * Rejoins the original wifi when one was captured at start and the phone is not on the chosen
     * SSID, using the target's password and security. It is called by the fragment manager and
     * also directly from cancelOnboarding and finishSuccess.
     */
    @Synchronized override fun onBackStackChanged() {
        val ssid = target.wifiSSID
        if (ssid != null && networkId != OnboardBulbActivity.NO_NETWORK_ID) {
            if (!NetworkUtil.isConnectedToSsid(applicationContext, ssid)) {
                val wifiSecurity = target.wifiSecurity
                if (wifiSecurity != null)
                    WifiConnection.instance.connect(applicationContext, null, target.wifiSSID, target.password, wifiSecurity.toInteger(), null)
            }
        }
    }

    /**
     * Receives the wifi broadcasts registered in onResume. Scan results rebuild the network list
     * only while no run is in progress; state changes are only logged.
     */
    inner class WifiScanReceiver : BroadcastReceiver() {
        @SuppressLint("UseValueOf")
        override fun onReceive(c: Context, intent: Intent) {
            val action = intent.action

            if (action == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                if (!onboardingInProgress) {
                    processScanResults()
                }
            } else if (action == WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) {
                val networkStateObj = intent.getParcelableExtra<Parcelable>(WifiManager.EXTRA_SUPPLICANT_CONNECTED)
                val state = WifiInfo.getDetailedStateOf(networkStateObj as? SupplicantState)
                if (state != null) {
                    onStateChanged(state)
                }
            } else if (action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                var networkInfo = intent.getParcelableExtra<Parcelable>(WifiManager.EXTRA_NETWORK_INFO)
                var info = networkInfo as NetworkInfo
                onStateChanged(info.detailedState)
            }
        }

        /**
         * Logs the listed detailed states; any other state is ignored.
         */
        private fun onStateChanged(wifiSupplicantState: NetworkInfo.DetailedState) {

            if (wifiSupplicantState === NetworkInfo.DetailedState.SCANNING) {
                LogBuffer.d("wifiSupplicantState SCANNING")
            } else if (wifiSupplicantState === NetworkInfo.DetailedState.CONNECTING) {
                LogBuffer.d("wifiSupplicantState CONNECTING")
            } else if (wifiSupplicantState === NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                LogBuffer.d("wifiSupplicantState OBTAINING_IPADDR")
            } else if (wifiSupplicantState === NetworkInfo.DetailedState.CONNECTED) {
                LogBuffer.d("wifiSupplicantState CONNECTED")
            } else if (wifiSupplicantState === NetworkInfo.DetailedState.DISCONNECTING) {
                LogBuffer.d("wifiSupplicantState DISCONNECTING")
            } else if (wifiSupplicantState === NetworkInfo.DetailedState.DISCONNECTED) {
                LogBuffer.d("wifiSupplicantState DISCONNECTED")
            } else if (wifiSupplicantState === NetworkInfo.DetailedState.FAILED) {
                LogBuffer.d("wifiSupplicantState FAILED")
            }
        }

        /**
         * Keeps each non-empty 2.4 GHz SSID once, skips fresh-device networks, and tracks the
         * strongest of those kept. Example: A at -60 and B at -45 picks B, and a second entry for
         * A at -40 is skipped before the signal check.
         */
        private fun processScanResults() {
            val results = wifi.scanResults

            val networks = HashMap<String, WifiNetwork>()

            var strongestSignal: ScanResult? = null
            var strongestValue2Ghz = -999

            for (scanResult in results) {
                if (FreshDevice.isLifxNetwork(scanResult))
                    continue
                if (scanResult.SSID.isEmpty())
                    continue
                if (NetworkUtil.isIn2GhzBand(scanResult.frequency)) {
                    if (networks.containsKey(scanResult.SSID))
                        continue

                    if (scanResult.level > strongestValue2Ghz) {
                        strongestSignal = scanResult
                        strongestValue2Ghz = scanResult.level
                    }

                    networks[scanResult.SSID] = WifiNetwork(
                            scanResult.SSID,
                            NetworkUtil.getSecurityFromCapabilities(scanResult.capabilities))
                }
            }

            // With no usable network, the label reads "Other..." and the previous list is kept.
            if (strongestSignal == null) {
                val ssidEditText = findViewById(R.id.network_ssid) as TextView
                ssidEditText.text = "Other..."
            } else {
                // The strongest network is adopted only when no connection was captured at start.
                // Its stored password, empty if none is saved, replaces the target's.
                if (connectedSsid == null) {
                    target.wifiSSID = strongestSignal.SSID
                    target.wifiSecurity = NetworkUtil.getSecurityFromCapabilities(strongestSignal.capabilities)

                    val password = loadPassword(strongestSignal.SSID)

                    if (password != null) {
                        target.password = password
                    }

                    refreshViews()
                }

                // wifiNetworks is the same list object that is sorted next, so it ends up in SSID
                // order.
                val sortedNetworkList = ArrayList(networks.values)
                wifiNetworks = sortedNetworkList
                Collections.sort(sortedNetworkList, SortIgnoreCase())
            }
        }
    }


    /**
     * Orders wifi networks alphabetically by SSID, ignoring case
     */
    inner class SortIgnoreCase : Comparator<WifiNetwork> {
        /**
         * Example: "beta" sorts after "Alpha" because both are lower-cased first.
         */
        override fun compare(o1: WifiNetwork, o2: WifiNetwork): Int {
            val s1 = o1.ssid
            val s2 = o2.ssid
            return s1.toLowerCase().compareTo(s2.toLowerCase())
        }
    }
}
