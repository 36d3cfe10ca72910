/*
 * Builds a plain-text diagnostic report about the app, the device, its network, the signed-in
 * account and every light held by a bound client. It then shows the report on a scrollable screen
 * and lets the user copy or send it. On resume the activity binds to the light service without
 * starting it, refreshes WAN status and device info through queryWANState, and only then renders
 * buildReportText into the text view. Entity update broadcasts re-render the report while a client
 * is bound. Pausing clears the shared CompositeDisposable, which unbinds the service and resets
 * client to null, so every path that uses client checks it first. A tap copies the report, while a
 * long press runs EmailPreparationTask, which repeats the WAN query off the main thread before
 * launchEmailChooser writes the report to a cache file and opens a share chooser.
 */
package com.qualeno.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.qualeno.app.diagnostics.ProfilingService
import com.qualeno.app.util.DisplayUtil
import com.qualeno.app.util.ViewUtil
import com.qualeno.core.Client
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.FetchDeviceInfo
import com.qualeno.core.entity.FetchWanStatusCommand
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.ProductRegistry
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.transport.rx.ReactiveLight
import com.qualeno.core.util.Log
import com.qualeno.core.util.LogBuffer
import com.qualeno.extensions.textChangeListener
import com.qualeno.lifx.R
import com.qualeno.lifx.service.AndroidCloudConfiguration
import com.qualeno.lifx.service.EntityUpdateReceiver
import com.qualeno.lifx.service.EntityUpdateReceiver.OnEntityUpdatedListener
import com.qualeno.lifx.service.EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo
import com.qualeno.lifx.util.NetworkUtil
import com.qualeno.ota.LatestFirmwareBuild

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date

/**
 * Shows information about lights tracked by the current user.
 */
class DiagnosticsActivity : AppCompatActivity(), View.OnClickListener, View.OnLongClickListener, OnEntityUpdatedListener {
    /**
     * Set from the binder info when the service connects and reset to null when the binding
     * subscription is disposed; callbacks copy it to a local before use because it can change
     * between events.
     */
    private var client: Client? = null

    private lateinit var textView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var editText: EditText

    private val entityUpdateReceiver = EntityUpdateReceiver(this)
    private val disposables = CompositeDisposable()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ViewUtil.setupActionBar(this)

        // Stays hidden until a long press starts preparing the email; the tint is applied only on
        // API 21 and up because progressBackgroundTintList does not exist below that level.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.visibility = View.GONE
        if (Build.VERSION.SDK_INT >= 21) {
            progressBar.progressBackgroundTintList = ContextCompat.getColorStateList(this, R.color.lifx_blue)
        }


        textView = TextView(this)
        textView.setOnLongClickListener(this)
        textView.setOnClickListener(this)

        // The horizontal padding equals the current text size in pixels, truncated to Int, so it
        // scales with the font.
        val sixteenDp = textView.textSize.toInt();
        textView.setPadding(sixteenDp,0,sixteenDp,0)

        editText = EditText(this)

        // Typing does not trigger a rebuild; the filter text is read only when the report is next
        // rendered, at the end of the onResume query or on an entity update.
        val keystrokes = editText.textChangeListener().subscribe(Consumer {
            // Text changes are ignored
        })

        keystrokes.captureIn(disposables)

        editText.hint = "Filter lights"

        val scrollView = ScrollView(this)
        scrollView.isFillViewport = true

        // Children are stacked top to bottom: progress bar, filter field, report text.
        val v = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            this.addView(progressBar)
            this.addView(editText)
            this.addView(textView)
        }
        scrollView.addView(v)

        setContentView(scrollView)

        Toast.makeText(this, "Tap to copy\nLong press to share", Toast.LENGTH_SHORT).show()
    }

    /**
     * Every options item, including the action bar's up arrow, is handled as a back press.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Returns the string stored under ProfilingService.FILTER_ID in the launching intent, or null
     * when there are no extras or no such key; buildReportText prints it near the end of the
     * report.
     */
    private fun readFilterArgument() : String? {
        val i = intent
        val extras = i.extras
        return extras?.getString(ProfilingService.FILTER_ID)
    }

    public override fun onResume() {
        super.onResume()

        // Binding uses flag 0, so the service is bound but not started. The cancellable unbinds
        // the connection when this subscription is disposed, which happens when onPause clears
        // disposables.
        this.disposables.add(Observable.create(ObservableOnSubscribe<ServiceBindInfo<LifxService>> { observer ->
                    // Bind without starting the service; unbind when the subscription is cancelled
                    val connection = ObservableServiceConnection(observer, LifxService::class.java)
                    val serviceIntent = Intent(this, LifxService::class.java)
                    bindService(serviceIntent, connection, 0)
                    observer.setCancellable { unbindService(connection) }
                })
                .doOnDispose(Action { client = null })
                .subscribe(
                        {
                            // Runs for each binder emission. If the service exposes a client, the
                            // WAN query runs on the io scheduler, and the report is built only on
                            // completion, after observeOn switches to the main thread so textView
                            // can be touched. The next and error callbacks only log.
                            serviceBindInfo: ServiceBindInfo<LifxService> ->
                                client = serviceBindInfo.value?.client
                                client?.let { currentClient ->
                                    DiagnosticsActivity.queryWANState(currentClient)
                                         .observeOn(AndroidSchedulers.mainThread())
                                         .subscribe(
                                                 Consumer { Log.d("next") },
                                                 Consumer { Log.d("error") },
                                                 Action {
                                                     textView.text = buildReportText(this, currentClient, readFilterArgument(), editText.text.toString())
                                                 }
                                                 )
                                }
                        })
        )
        // Registered after the bind request; updates that arrive before client is set are ignored
        // by onEntitiesUpdated.
        entityUpdateReceiver.register(this)
    }

    public override fun onPause() {
        entityUpdateReceiver.unregister(this)
        // clear() rather than dispose() disposes the binding, which unbinds and nulls client, but
        // leaves the container usable so the next onResume can add to it again.
        disposables.clear()
        super.onPause()
    }

    /**
     * Rebuilds the whole report with the current filter text whenever entities change; does
     * nothing while no client is bound.
     */
    override fun onEntitiesUpdated(entityIds: Collection<LUID>) {
        client?.let { currentClient ->
            textView.text = buildReportText(this, currentClient, readFilterArgument(), editText.text.toString())
        }
    }

    override fun onScheduleUpdated(event: UpdateType) {}

    override fun onSceneUpdated(event: UpdateType) {}

    /**
     * Copies exactly what is displayed, which is empty text until the first report has been
     * rendered.
     */
    override fun onClick(v: View) {
        if (v is TextView) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.primaryClip = ClipData.newPlainText("LIFX Diagnostics", v.text)
        }
    }

    /**
     * Returns true, consuming the long press so no click follows, only when a client is bound; the
     * progress bar is hidden again by the completion callback once the chooser has been launched.
     */
    override fun onLongClick(view: View): Boolean {
        progressBar.visibility = View.VISIBLE
        val currentClient = this.client
        if ( currentClient != null) {
            sendEmail(this, currentClient, {
                progressBar.visibility = View.GONE
            })
            return true
        }
        return false
    }

    /**
     * Prepares a report for email in two phases. doInBackground blocks on a fresh WAN query.
     * onPostExecute then runs on the main thread and launches the chooser. That order makes the
     * report, built in launchEmailChooser, reflect the query's results.
     */
    private class EmailPreparationTask : AsyncTask<Void, Void, Void> {

        private val context: Context
        private val client: Client
        private val onComplete: () -> Unit

        constructor(context: Context, client: Client, onComplete: () -> Unit) : super() {
            this.context = context
            this.client = client
            this.onComplete = onComplete
        }

        override fun doInBackground(vararg params: Void): Void? {
            // Runs on the AsyncTask worker thread, so the blocking wait inside cannot freeze the
            // UI.
            return sendInBackground(params)
        }

        override fun onPostExecute(result: Void?) {
            // Called by AsyncTask on the main thread once the background step returns, which is
            // required for startActivity and for the progress bar callback.
            sendAndComplete(result)
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        protected fun sendAndComplete(v: Void?) {
            // The chooser is launched before onComplete, so the caller's callback runs after the
            // share intent has been sent.
            com.qualeno.app.DiagnosticsActivity.launchEmailChooser(context, client)
            onComplete()
            super.onPostExecute(v)
        }

        protected fun sendInBackground(params: Array<out Void>): Void? {
            val flowable = com.qualeno.app.DiagnosticsActivity.queryWANState(client)
            // Waits until every merged command has finished. The default result is returned
            // instead of throwing when the flowable emits nothing, for example when the client has
            // no lights. The value itself is discarded.
            flowable.blockingLast(ObservableResult(ObservableResult.statusIgnoredError))
            return null
        }

    }

    companion object {
        /**
         * Holds the lowercase hex form of a SHA-256 digest, or stays null if the algorithm is
         * unavailable; buildReportText compares each light's wanKey with it to print "Not Set".
         */
        private var unsetWanKeyHash: String? = null

        init {
            // Generate a hash for the unset status of a wan key.
            try {
                val builder = StringBuilder("")
                // Each digest byte becomes two lowercase hex digits. Formatter treats a negative
                // Byte as unsigned for %x, so the 32-byte digest always yields 64 characters.
                val bytes = MessageDigest.getInstance("SHA-256").digest(ByteArray(32))
                for (single in bytes) {
                    builder.append(String.format("%02x", single))
                }
                unsetWanKeyHash = builder.toString()
            } catch (e: NoSuchAlgorithmException) {
                // Ignore
            }
        }

        /**
         * Builds one merged stream of commands for all lights. Lights reachable over LAN but not
         * over the cloud get a WAN status fetch plus a device info fetch; every other light gets
         * only the device info fetch. With three lights of which one is LAN-only, four command
         * flowables are merged.
         */
        fun queryWANState(client: Client) : Flowable<ObservableResult> {
            val wanCommands = ArrayList<Flowable<ObservableResult>>()
            for (light in client.allLights) {
                if (light.reachability.isReachableViaLAN && !light.reachability.isReachableViaCloud) {
                    wanCommands.addAll(listOf(FetchWanStatusCommand(light).create(), FetchDeviceInfo(light).create()))
                } else {
                    // Grab the device info anyway so we can see the uptime number
                    wanCommands += FetchDeviceInfo(light).create()
                }
            }

            // Without onErrorReturn, the first failing command would terminate the merge and
            // cancel the rest; here each failure becomes an ignored-error result, so the stream
            // always runs to completion.
            var acceptErrors = wanCommands.map { command -> command.onErrorReturn { err -> ObservableResult(ObservableResult.statusIgnoredError) }  }
            // Subscription happens on the io scheduler, so callers must switch threads themselves
            // before touching views, as onResume does with observeOn.
            val wanAllCommands = Flowable.merge(acceptErrors).subscribeOn(Schedulers.io())
            return wanAllCommands
        }

        /**
         * Assembles the report in a fixed order: app and OS details, client transport state,
         * screen metrics, Wi-Fi and mobile IP, account and broker, counts, per-light blocks,
         * locations, groups, the optional token line, and finally the client dumps and buffered
         * log. filterText limits only the per-light section.
         */
        private fun buildReportText(context: Context, client: Client, tokenFilter: String?, filterText : String = ""): String {
            val bldr = StringBuilder("")
            var pInfo: PackageInfo? = null
            try {
                // If the package lookup fails, the version and build lines are left out and the
                // rest of the report is still built.
                pInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            if (pInfo != null) {
                appendLine(bldr, "\nApp Version: %s", pInfo.versionName)
                appendLine(bldr, "Build number : %d", pInfo.versionCode)
            }
            appendLine(bldr, "Current System Time : %s", Date().toString())
            appendLine(bldr, "Current System Time : %s", Date().time)
            appendLine(bldr, "Android Version : %s", Build.VERSION.RELEASE)
            appendLine(bldr, "Device Folder : %s", context.resources.getString(R.string.folder_name))
            appendSeparator(bldr)

            appendLine(bldr, "Client: ")
            client.appendTransportState(bldr)

            appendSeparator(bldr)

            val metrics = context.resources.displayMetrics

            appendLine(bldr, "Screen inches : " + DisplayUtil.getScreenDiagonalInches(context))
            appendLine(bldr, "Width in pixels : %d", metrics.widthPixels)
            appendLine(bldr, "X Axis Dots Per Inch (xdpi) : %f", metrics.xdpi)
            // Int divided by Float gives a Float. For example, 1080 px at an xdpi of 420 gives
            // about 2.571, which floor turns into a column count of 2.
            val rawRatio = metrics.widthPixels / metrics.xdpi
            val columnCount = Math.floor(rawRatio.toDouble()).toInt()
            appendLine(bldr, "Screen ratio (raw) : %f", rawRatio)
            appendLine(bldr, "Number of columns : %d", columnCount)

            // Wifi
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val dhcpInfo = wifiManager.dhcpInfo

            var networkInfo = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).getNetworkInfo(ConnectivityManager.TYPE_WIFI)

            appendLine(bldr, "Wifi State: " + getWifiStateName(wifiManager.wifiState))
            appendLine(bldr, "Wifi Connected: " + networkInfo.isConnected)

            // Gateway, IP, lease and prefix lines appear only when Wi-Fi is both enabled and
            // connected.
            if ( wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED && networkInfo.isConnected) {
                appendLine(bldr, "Default Gateway: " + formatIpAddress(dhcpInfo.gateway))
                appendLine(bldr, "IP Address: " + formatIpAddress(dhcpInfo.ipAddress))
                appendLine(bldr, "Lease Time: " + dhcpInfo.leaseDuration.toString())
                // The prefix is found by turning the formatted address back into an InetAddress
                // and matching it against a local interface; it shows /0 when no match is found.
                appendLine(bldr, "Subnet Mask: /" + lookupPrefixLength(formatIpAddress(dhcpInfo.ipAddress)))
            }

            appendLine(bldr, "Mobile IP:" + NetworkUtil.getIpAddress(true))
            appendSeparator(bldr)

            val credentials = AndroidCloudConfiguration.loadCredentials(context)
            if (credentials != null) {
                appendLine(bldr, "User email: %s", credentials.email)
                appendLine(bldr, "User UUID: %s", credentials.uuid)
                appendLine(bldr, "Tags: %s", com.qualeno.core.tags.UserTags.tags)
            }

            val bci = client.brokerConnectionInfo
            appendLine(bldr, "Connection to Broker: %b", bci.isConnected)
            appendLine(bldr, "%s", bci.message)
            appendSeparator(bldr)

            appendLine(bldr, "Lights: %d", client.allLights.size)
            appendLine(bldr, "Locations: %d", client.locations.size)
            appendLine(bldr, "Unconfigured: %d", client.unconfiguredLights.size)
            appendSeparator(bldr)

            // Holds the list's monitor for the whole pass, so other code that synchronizes on the
            // same list cannot modify it mid-iteration.
            synchronized(client.allLights) {
                client.allLights
                        .filter {
                            com.qualeno.core.util.Log.w("filterText = " + filterText + " - " + it.name + " - " + it.id.serialNumber)
                            (filterText == "") ||
                                    (it.name?.contains(filterText) == true) ||
                                    (it.id!!.serialNumber.contains(filterText))
                        }
                        .forEach { light ->
                            appendLine(bldr, "Light: '%s'", light.name ?: "Unknown", light.id)
                            appendLine(bldr, "Serial: %s", light.id!!.serialNumber)
                            appendLine(bldr, "Site ID: %s", LUID.bytesToHex(light.id.site))
                            // Every light is cast to ReactiveLight for its UDP address; a light of
                            // any other type would throw ClassCastException here.
                            appendLine(bldr, "LAN IP: '%s' (Gateway: %b)", (light as ReactiveLight).udpAddress ?: "Unknown", light.isGateway)
                            appendLine(bldr, "CLOUD IP: '%s' (Gateway: %b)", light.tcpAddress ?: "Unknown", light.isGateway)
                            appendLine(bldr, "Transport connected: %b", light.messages!= null)
                            val reach = light.reachability
                            appendLine(bldr, "Reachability: %b", reach.isReachable)
                            appendLine(bldr, "LAN Reachability: %b", reach.isReachableViaLAN)
                            appendLine(bldr, "Cloud Reachability: %b %s", reach.isReachableViaCloud, if (light.isOwnedByUser()) "" else "but current user is not the owner")

                            // WAN fields are shown only for lights that are reachable over LAN but
                            // not over the cloud, the same condition under which queryWANState
                            // fetches WAN status.
                            if (light.reachability.isReachableViaLAN && !light.reachability.isReachableViaCloud) {
                                val wanAuthKeyHash = light.wanKey

                                appendLine(bldr, "Wan Host: %s", light.wanHost)
                                // A key equal to the precomputed digest prints "Not Set"; any
                                // other key is masked so only its last five characters remain
                                // visible.
                                appendLine(bldr, "Wan Auth Key SHA256: %s", if (wanAuthKeyHash == unsetWanKeyHash) "Not Set" else maskKey(wanAuthKeyHash, 5))
                                appendLine(bldr, "Wan State: %s", light.wanStatus ?: "Unknown")
                            }
                            if (light.deviceInfo != null) {
                                val deviceInfo = light.deviceInfo
                                // Present only after a device info fetch has filled deviceInfo;
                                // the nanosecond uptime is formatted by formatUptime.
                                appendLine(bldr, "Uptime: %s", formatUptime(deviceInfo!!.uptime))
                            }

                            appendLine(bldr, "")
                            appendLine(bldr, "Host Firmware: %s (%s)", light.hostFirmwareVersion ?: "Unknown", light.hostFirmwareVersion?.buildTimestamp ?: "Unknown")
                            appendLine(bldr, "Host Firmware Name: %s", LatestFirmwareBuild.getHostFirmwareBuildFriendlyName(light))
                            appendLine(bldr, "Wifi Firmware: %s (%s)", light.wifiFirmwareVersion ?: "Unknown", light.wifiFirmwareVersion?.buildTimestamp ?: "Unknown")
                            appendLine(bldr, "Wifi Firmware Name: %s", LatestFirmwareBuild.getWifiFirmwareBuildFriendlyName(light))
                            appendLine(bldr, "Wifi Signal Strength: %s", light.signalStrength ?: "Unknown")
                            // Only the label changes with the WIFI_SNR capability; the printed
                            // value is signalStrengthAsRssi in both cases.
                            val dbBType = if (light.hasSupport(DeviceCapabilities.WIFI_SNR)) "SNR" else "RSSI"
                            appendLine(bldr, "Wifi Signal Strength ("+dbBType+"): %s", light.signalStrengthAsRssi ?: "Unknown")

                            // The version field is the name that getWanAuthType gives byte index 2
                            // of versionId's low four bytes, followed by that raw byte in
                            // parentheses.
                            appendLine(bldr, "Hardware: %s, vendor: %d, product: %d, version: %s (%d)", ProductRegistry.getProductName(light.vendorId, light.productId), light.vendorId, light.productId, getWanAuthType(light.versionId.toFourBytes()), light.versionId.toFourBytes()[2])
                            appendLine(bldr, "")
                            appendLine(bldr, "Owner: %s", light.ownerAccountId ?: "Unknown")
                            appendLine(bldr, "Group: '%s'", light.groupName ?: "Unknown")
                            appendLine(bldr, "Location: '%s'", light.locationName ?: "Unknown")
                            appendLine(bldr, "")
                            appendLine(bldr, "Power: %s", light.powerState)
                            val c = light.color
                            // Hue is printed with no decimals, saturation and brightness with
                            // three, kelvin as an integer; color must be non-null for every light
                            // that passes the filter.
                            appendLine(bldr, "Color: (%.0f, %.3f, %.3f, %dK)", c!!.hue, c.saturation, c.brightness, c.kelvin)
                            if (light.hasMultiZones) {
                                val count : Short = light.lightZones!!.count
                                appendLine(bldr, "Zones: " + count.toInt())
                            }
                            com.qualeno.app.DiagnosticsActivity.appendSeparator(bldr)
                        }
            }
            // Locations and groups use two separate passes, so all location blocks come before any
            // group block.
            for (loc in client.locations) {
                appendLine(bldr, "Location: '%s'", loc.name ?: "Unknown")
                appendLine(bldr, "ID: %s", loc.id)
                appendLine(bldr, "Lights: %d", loc.lights.size)
                appendLine(bldr, "Groups: %d", loc.groups.size)

                com.qualeno.app.DiagnosticsActivity.appendSeparator(bldr)
            }
            for (loc in client.locations) {
                for (group in loc.groups) {

                    appendLine(bldr, "Group: '%s'", group.name ?: "Unknown")
                    appendLine(bldr, "ID: %s", group.id)
                    appendLine(bldr, "Lights: %d", group.lights!!.size)

                    com.qualeno.app.DiagnosticsActivity.appendSeparator(bldr)
                }
            }

            // The intent's filter token is written as its own line when present; the emailed
            // report passes null, so it never carries this line.
            if (tokenFilter != null) {
                appendLine(bldr, tokenFilter)
            }

            // Each dump is followed by two newline-only lines so the sections stay visually apart.
            appendLine(bldr, "Client Diagnostics:")
            bldr.append(client.dumpDiagnostics())
            appendLine(bldr, "")
            appendLine(bldr, "")
            appendLine(bldr, "Cached Cloud State:")
            bldr.append(client.dumpCachedCloudState())
            appendLine(bldr, "")
            appendLine(bldr, "")
            appendLine(bldr, "Will write Cached Cloud State:")
            bldr.append(client.dumpNextCachedCloudState())
            appendLine(bldr, "")
            appendLine(bldr, "")
            appendLine(bldr, "Buffered Log:")
            bldr.append(LogBuffer.getBuffer())

            return bldr.toString()
        }


        /**
         * Starts an EmailPreparationTask. onComplete defaults to doing nothing and runs on the
         * main thread after the chooser has been launched.
         */
        fun sendEmail(context: Context, client: Client, onComplete: () -> Unit = {}) {
            val task = com.qualeno.app.DiagnosticsActivity.EmailPreparationTask(context, client, onComplete);
            task.execute()
        }

        private fun launchEmailChooser(context: Context, client: Client) {
            // Built with no token filter and an empty filter text, so the emailed report always
            // covers every light.
            val report = buildReportText(context, client, null)

            // Write the report to a file.
            var reportFileOrNull: File? = null
            val cacheDir = context.externalCacheDir
            // externalCacheDir is null when external storage is unavailable; in that case, or when
            // writing fails, the report goes into the message body instead of an attachment.
            if (cacheDir != null && cacheDir.canWrite()) {
                try {
                    val reportFile = File(cacheDir, "lifx-diagnostics.txt")
                    // use closes the writer even when the write throws; an IOException leaves
                    // reportFileOrNull null, which selects the inline fallback below.
                    OutputStreamWriter(FileOutputStream(reportFile)).use { outputStreamWriter -> outputStreamWriter.write(report) }
                    reportFileOrNull = reportFile
                } catch (ignored: IOException) {
                }

            }

            val address = "support@vendor.example"
            // NEW_TASK is needed because the context may not be an Activity, and starting an
            // activity from a non-Activity context requires it.
            val intent = Intent(Intent.ACTION_SEND)
                    .setType("vnd.android.cursor.dir/email")
                    .putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
                    .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject, "Android", "3.10.0"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            if (reportFileOrNull != null) {
                intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.feedback_content, ""))
                // The grant flags let the receiving app open the content URI; the authority read
                // from resources must match a FileProvider declared in the manifest, or
                // getUriForFile throws IllegalArgumentException.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                        context.resources.getString(R.string.content_provider),
                        reportFileOrNull))
            } else {
                // Without a file, the full report text is placed into the feedback body string.
                intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.feedback_content, report))
            }

            context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback_prompt)))
        }

        /**
         * Keeps the low four bytes of the big-endian 8-byte form. For 0x0000000100000200 the
         * result is 00 00 02 00, so index 2 holds the second-lowest byte of the Long.
         */
        fun Long.toFourBytes(): ByteArray {
            val buffer = ByteBuffer.allocate(8)
            buffer.putLong(this)
            val buff = buffer.array().copyOfRange(4, 8)
            return buff
        }

        /**
         * Maps byte index 2 to a label: values 1 to 4 have names and everything else prints
         * "None". For a versionId of 0x200, the byte is 2, which gives "MFI2".
         */
        private fun getWanAuthType(bytes: ByteArray): String {
            return when (bytes[2].toInt()) {
                1 -> "Software"
                2 -> "MFI2"
                3 -> "MFI3"
                4 -> "Error"
                else -> "None"
            }
        }

        /**
         * Converts a nanosecond uptime value to a friendly human readable format.
         */
        private fun formatUptime(uptimeNs: Long): String {
            // Integer division truncates at each step; 90,061,000,000,000 ns becomes 90,061 s,
            // which reads as 1 day, 1 hour, 1 minute, 1 second.
            val uptimeSeconds = uptimeNs / 1000000000 // convert to seconds
            val days = uptimeSeconds / 86400    // 86400 seconds in each day
            val remaining = uptimeSeconds % 86400L
            val hours = remaining / 3600
            val minutes = remaining % 3600 / 60
            val seconds = remaining % 60
            return String.format("%d days, %d hours, %d minutes, %d seconds", days, hours, minutes, seconds)
        }

        /**
         * Replaces all but the last numCharactersToShow characters with asterisks: "abcdef0123"
         * with 5 becomes "*****f0123". A key no longer than that count is returned unchanged, and
         * the literal "Unknown" is passed through as is.
         */
        private fun maskKey(key: String, numCharactersToShow: Int): String {
            if (key == "Unknown") {
                return key
            }
            val maskedKey = StringBuilder("")
            for (i in 0 until key.length) {
                if (i < key.length - numCharactersToShow) {
                    maskedKey.append("*")
                } else {
                    maskedKey.append(key[i])
                }
            }
            return maskedKey.toString()
        }

        private fun appendSeparator(stringBuilder: StringBuilder) {
            // Writes a blank line, a dashed rule and two newlines, so each block ends with a
            // visible gap.
            stringBuilder.append("\n").append("----------------------").append("\n\n")
        }

        private fun appendLine(builder: StringBuilder, format: String, vararg args: Any?) {
            // Uses the default locale, so %f and %.3f values follow its decimal separator. Text
            // passed as the format needs any literal percent sign written as %%.
            val text = String.format(format, *args)
            builder.append(text)
            builder.append('\n')
        }

        /**
         * Format the int of an ip address into a human readable format.
         * @param addr the int parsed from an ip from a DHCP transaction.
         */
        fun formatIpAddress(addr: Int) : String {
            return (addr and 0xFF).toString() + "." +
                    (addr shr 8 and 0xFF) + "." +
                    (addr shr 16 and 0xFF) + "." +
                    (addr shr 24 and 0xFF)
        }

        /**
         * Resolves the dotted address, finds the local interface that owns it and returns that
         * entry's prefix length. It returns 0 when no interface matches or when resolution or
         * interface lookup throws.
         */
        private fun lookupPrefixLength(ipaddress : String) : Int {
            try {
                val addr = InetAddress.getByName(ipaddress);
                val networkInterface = NetworkInterface.getByInetAddress(addr);
                if (networkInterface != null) {
                    for (interfaceAddress in networkInterface.interfaceAddresses) {
                        if (interfaceAddress.address.equals(addr)) {
                            return interfaceAddress.networkPrefixLength.toInt()
                        }
                    }
                }
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            } catch (e: SocketException) {
                e.printStackTrace()
            }
            return 0
        }

        private fun getWifiStateName(wifiStateCode : Int): String {
            // Known WifiManager states map to their names; any other code also reads as UNKNOWN.
            return when (wifiStateCode ) {
                WifiManager.WIFI_STATE_DISABLING -> "DISABLING"
                WifiManager.WIFI_STATE_DISABLED -> "DISABLED"
                WifiManager.WIFI_STATE_ENABLING -> "ENABLING"
                WifiManager.WIFI_STATE_ENABLED -> "ENABLED"
                WifiManager.WIFI_STATE_UNKNOWN -> "UNKNOWN"
                else -> "UNKNOWN"
            }
        }
    }
}
