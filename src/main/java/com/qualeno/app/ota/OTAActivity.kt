/*
 * Shows a list of lights taking a firmware update and keeps it in step with status callbacks.
 * onResume binds to LifxService, stores the first client it delivers and, if the launching intent
 * has an http target list, starts LifxOTAService with it and registers otaReceiver. The activity
 * is passed to otaReceiver as its OtaBroadcastListener, and onUpdateStatus changes updateInfos,
 * the list the adapter shares, then refreshes the adapter. Everything added to disposables during
 * a resume is undone in onPause, while the two receivers from onCreate last until onDestroy.
 */
package com.qualeno.app.ota

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.qualeno.app.util.DisplayUtil
import com.qualeno.core.Client
import com.qualeno.core.entity.LUID
import com.qualeno.lifx.R
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo
import com.qualeno.ota.LifxOTAService
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import java.util.ArrayList

class OTAActivity : AppCompatActivity(), OtaBroadcastListener {

    private var client: Client? = null

    /**
     * Registered in onCreate and unregistered in onDestroy; nulled afterwards so
     * unregisterReceiver runs at most once for each.
     */
    private var notificationReceiver: OTANotificationBroadcastReceiver? = null
    private var trackingReceiver: OTATrackingBroadcastReceiver? = null
    /**
     * Registered only in onResume when targets exist, and unregistered through a disposable when
     * onPause clears disposables.
     */
    private val otaReceiver = OtaBroadcastReceiver(this)
    /**
     * Cleared rather than disposed in onPause, so the same container still accepts new disposables
     * on the next onResume.
     */
    private val disposables = CompositeDisposable()

    /**
     * Rows of the list; the adapter gets this same list, so changes appear only after
     * notifyDataSetChanged.
     */
    private val updateInfos: MutableList<UpdateInfo> = mutableListOf()

    /**
     * Until this is called, client is null and onUpdateStatus cannot add lights it has not seen
     * before.
     */
    fun setClient(client: Client) {
        this.client = client
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ota)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        DisplayUtil.applyActionBarColor(this, supportActionBar, resources, R.color.black)
        supportActionBar?.setTitle(R.string.fw_upgrade_activity_title)

        val listView = findViewById<ListView>(com.qualeno.app.R.id.updatingLightsList)
        // onUpdateStatus later finds this adapter through the ListView and casts it to
        // ArrayAdapter to refresh it.
        val adapter = UpdatingLightsAdapter(this, updateInfos)
        listView.adapter = adapter

        notificationReceiver = OTANotificationBroadcastReceiver()
        trackingReceiver = OTATrackingBroadcastReceiver()

        registerReceiver(notificationReceiver, IntentFilter("com.qualeno.ota.OTA_STATUS_BROADCAST"))
        registerReceiver(trackingReceiver, IntentFilter("com.qualeno.ota.OTA_STATUS_BROADCAST"))
    }

    override fun onResume() {
        super.onResume()

        // Binds when subscribed; the cancellable unbinds when the subscription is disposed.
        disposables.add(Observable.create<ServiceBindInfo<LifxService>> {
            val conn = ObservableServiceConnection(it, LifxService::class.java)

            fun createServiceIntent(): Intent {
                return Intent(this, LifxService::class.java)
            }

            val shouldStart = false
            if (shouldStart) {
                startService(createServiceIntent())
            }

            // Flags of 0 omit BIND_AUTO_CREATE, so the connection only completes if LifxService is
            // already running.
            bindService(createServiceIntent(), conn, 0)
            it.setCancellable { unbindService(conn) }
        }.take(1).subscribe {
            // A null value or null client leaves the activity without a client and starts nothing.
            it.value?.client?.let { client ->
                this@OTAActivity.setClient(client)

                val httpTargets = intent.extras.getStringArrayList("lifx_ota_http_targets")

                httpTargets?.let {
                    startService(
                            Intent(this@OTAActivity, LifxOTAService::class.java)
                                .putStringArrayListExtra("lifx_ota_http_targets", ArrayList(httpTargets))
                    )
                    // The extra becomes an empty list, not null, so a later resume still reaches
                    // the block below and starts LifxOTAService with no targets.
                    this@OTAActivity.intent.putStringArrayListExtra("lifx_ota_http_targets", arrayListOf())

                    this@OTAActivity.registerReceiver(otaReceiver, IntentFilter("com.qualeno.ota.OTA_STATUS_BROADCAST"))

                    disposables.add(Disposables.fromAction { this@OTAActivity.unregisterReceiver(otaReceiver) })
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
        // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                finish()
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (trackingReceiver != null) {
            unregisterReceiver(trackingReceiver)
            trackingReceiver = null
        }

        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver)
            notificationReceiver = null
        }
    }

    override fun onPause() {
        // Clearing here unbinds any pending service binding and unregisters otaReceiver before the
        // activity leaves the foreground.
        disposables.clear()
        super.onPause()
    }

    override fun onUpdateStatus(status: Int, id: LUID, version: String?, httpTargets: Array<String>?, progress: Float) {
        when (status) {
        // Upload progress of a single light
            -500 -> {
                // Matched by light id here, while the waiting case matches by light equality.
                val light = updateInfos.firstOrNull { updateInfo -> updateInfo.light.id == id }

                if (light != null) {
                    // Only the first non-null version is kept; later versions for the same light
                    // are ignored.
                    if (version != null && light.version == null) {
                        light.version = version
                    }
                    light.status = status
                    light.progress = progress
                } else {
                    // A light not yet listed is added with progress 0, so its first progress value
                    // is not shown.
                    val lightObj = client?.getLight(id)

                    if (lightObj != null) {
                        updateInfos.add(UpdateInfo(status, lightObj, version, 0.0f))
                    }
                }
            }

        // Targeted lights are added as waiting
            -400 -> {
                httpTargets?.forEach { id ->
                    val light = client?.getLight(id)
                    if (light != null) {
                        val existing = updateInfos.firstOrNull { updateInfo -> updateInfo.light == light }

                        // Lights already listed keep their current status; new ones start at 0.
                        if (existing == null) {
                            updateInfos.add(UpdateInfo(0, light, version, 0.0f))
                        }
                    }
                }

                // The list can only be empty here if no target id resolved to a light through the
                // client.
                if (updateInfos.size == 0) {
                    findViewById<ImageView>(com.qualeno.app.R.id.updateIcon).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ota_update_done, null))
                    findViewById<TextView>(com.qualeno.app.R.id.textView).setText(R.string.ota_no_lights_need_update)
                }

            }

            -101,
            -100 -> {
                // Mark all the lights as cancelled
                updateInfos.forEach({ updateInfo ->
                    if (updateInfo.status < 100) {
                        // Only statuses under 100 change: a light at 4 becomes -101, while one at
                        // 201 or 102 keeps that status.
                        updateInfo.status = -101
                    }
                })
            }

            else -> {
                // Same as the progress case but leaves progress untouched.
                val light = updateInfos.firstOrNull { updateInfo -> updateInfo.light.id == id }

                if (light != null) {
                    if (version != null && light.version == null) {
                        light.version = version
                    }
                    light.status = status
                } else {
                    val lightObj = client?.getLight(id)

                    if (lightObj != null) {
                        updateInfos.add(UpdateInfo(status, lightObj, version, 0.0f))
                    }
                }
            }
        }

        (findViewById<ListView>(com.qualeno.app.R.id.updatingLightsList).adapter as ArrayAdapter<*>).notifyDataSetChanged()

        // Show the finished icon once no light is still updating
        val filteredItems = updateInfos.filter { it.status < 100 }
        // With statuses 201 and 102 nothing is below 100, so the done icon appears; a -101 or 3
        // keeps it hidden, and an empty list shows it.
        if (filteredItems.isEmpty()) {
            findViewById<ImageView>(com.qualeno.app.R.id.updateIcon).setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ota_update_done, null))
        }
    }
}
