/*
 * Hosts the screen for a virtual bulb. It shows a waiting fragment until a reachable virtual bulb
 * appears, swaps in that bulb's control fragment, and swaps back if the bulb becomes unreachable.
 * While resumed, it keeps VirtualBulbService started, binds to the LIFX service and listens for
 * entity updates. Both onBound and onEntitiesUpdated search for the bulb, and the screenShown flag
 * keeps the control screen from being added twice. The remembered luid is what later lets back or
 * Up navigation remove the bulb from the client, and finishing the activity stops the service.
 */
package com.qualeno.app.virtual

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.NavUtils
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.qualeno.app.FragmentCallbacks
import com.qualeno.app.controller.ControlScreenFactory
import com.qualeno.app.util.OnServiceBoundListener
import com.qualeno.app.util.ViewUtil
import com.qualeno.core.Client
import com.qualeno.core.cloud.UnauthenticatedThemeDataService
import com.qualeno.core.entity.LUID
import com.qualeno.lifx.service.EntityUpdateReceiver
import com.qualeno.lifx.service.LifxService

import io.reactivex.android.schedulers.AndroidSchedulers

import okhttp3.OkHttpClient

import timber.log.Timber

/**
 * Implements FragmentCallbacks so child fragments can wait for the LIFX service, and listens for
 * both entity updates and service binding events.
 */
class VirtualBulbActivity : AppCompatActivity(), FragmentCallbacks, EntityUpdateReceiver.OnEntityUpdatedListener, LifxService.OnBindListener {

    /**
     * Connection returned by LifxService.connect in onResume and passed to unbindService in
     * onPause; it is replaced on every resume.
     */
    private var serviceConnection: ServiceConnection? = null
    private var lifxService: LifxService? = null
    private var client: Client? = null
    /**
     * Holds at most one waiting listener: a second registration before binding overwrites the
     * first, and the field is not cleared after it is called.
     */
    private var bindListener: OnServiceBoundListener? = null
    /**
     * Id of the virtual bulb whose control screen is showing; it is null while the waiting
     * fragment is up.
     */
    private var luid: LUID? = null
    /**
     * True from the moment showControlScreen swaps in the control fragment until the bulb goes
     * missing in onEntitiesUpdated.
     */
    private var screenShown: Boolean = false
    private var controlFragment: Fragment? = null
    private val entityUpdateReceiver: EntityUpdateReceiver = EntityUpdateReceiver(this)

    /**
     * On devices without NFC, the elvis return skips only the NDEF push setup, because that setup
     * comes last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (this.supportActionBar != null)
          ViewUtil.setupActionBar(this)

        // Adds the waiting fragment only on first creation; after recreation, the fragment manager
        // restores whichever fragment was showing.
        if (savedInstanceState == null) {
            this.supportFragmentManager
                .beginTransaction()
                .add(android.R.id.content, VirtualWaitFragment())
                .commit()
        }

        // Offer the virtual bulb URL over NFC.
        (NfcAdapter.getDefaultAdapter(this)
            ?: return)
            .setNdefPushMessage(
                NdefMessage(
                    arrayOf(
                        NdefRecord.createUri(
                            "http://virtualbulb.example"
                        )
                    )
                ), this)
    }

    // Handle activity destruction.
    override fun onDestroy() {
        // isFinishing is false on configuration changes, so the service survives recreation and is
        // stopped only when the activity is really closing.
        if (this.isFinishing) {
            this.stopService(Intent(this, VirtualBulbService::class.java))
        }
        super.onDestroy()
    }

    // Start the virtual bulb service and bind to the LIFX service.
    override fun onResume() {
        super.onResume()

        // startService keeps the service alive apart from any binding, so onPause only unbinds and
        // does not end it.
        this.startService(Intent(this, VirtualBulbService::class.java))
        // onBound is called back once the LIFX service connects.
        this.serviceConnection = LifxService.connect(this, this)

        this.entityUpdateReceiver.register(this)
    }

    // Stop listening and unbind while paused.
    override fun onPause() {
        // Undoes the registration and binding made in onResume.
        this.entityUpdateReceiver.unregister(this)
        this.unbindService(this.serviceConnection)
        super.onPause()
    }

    override fun onBackPressed() {
        // Removes the shown bulb from the client before the default back handling finishes the
        // activity.
        this.removeVirtualBulb()
        super.onBackPressed()
    }

    // Handle home toolbar button.
    override fun onOptionsItemSelected (item: MenuItem): Boolean {
        return when (item.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                this.removeVirtualBulb()
                NavUtils.navigateUpFromSameTask(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Synchronized with onBound, so a listener registering during binding is either stored and
     * later called by onBound or called here at once, and is never missed.
     */
    @Synchronized
    override fun registerServiceBoundListener(uncastedListener: OnServiceBoundListener) {
        if (this.lifxService == null) {
            this.bindListener = uncastedListener
        } else {
            uncastedListener.onServiceBound(this, this.lifxService!!)
        }
    }

    @Synchronized
    override fun onBound(service: LifxService) {
        this.lifxService = service

        // Delivers the service to a listener stored by registerServiceBoundListener before binding
        // finished.
        if (this.bindListener != null) this.bindListener!!.onServiceBound(this, this.lifxService!!)

        this.client = this.lifxService!!.client
        val client = this.client

        if (client != null) {
            val bulbs = client.allLights

            // Load up themes.
            val lifxCloud = client.cloudEndpoint
            // A fresh HTTP client is built on each binding and used only for the curated theme
            // request.
            val okClient = OkHttpClient.Builder().build()
            val endpoint = UnauthenticatedThemeDataService(lifxCloud, okClient)
            val uiThread = AndroidSchedulers.mainThread()
            // The callback runs on the main thread and rereads the client field, because the
            // service may have unbound by then; in that case the themes are dropped.
            endpoint.getCuratedThemes(
                uiThread
            ) { themes ->

                // Set the themes.
                this@VirtualBulbActivity.client?.let {
                    it.unauthenticatedThemes?.let {
                        it.addAll(themes)
                    }
                }
            }

            // Locks the shared light collection while iterating; only the first reachable virtual
            // bulb is shown.
            synchronized(bulbs) {
                for (bulb in bulbs) {
                    if (VirtualBulbService.isVirtualBulb(bulb) && bulb.reachability.isReachable) {
                        this.showControlScreen(bulb.id)
                        break
                    }
                }
            }
        }
    }

    /**
     * luid and the shown screen are kept, and onEntitiesUpdated returns early until the service
     * binds again.
     */
    override fun onUnbound() {
        this.lifxService = null
        this.client = null
    }

    private fun showControlScreen (id: LUID) {
        // Keeps the fragment from being replaced a second time when both onBound and an entity
        // update find the bulb.
        if(!this.screenShown) {
            this.screenShown = true

            this.controlFragment = ControlScreenFactory.createControlScreen(
                null, id, true, false, true, false
            )

            // Show the virtual bulb.
            this.supportFragmentManager
                .beginTransaction()
                .replace(android.R.id.content, this.controlFragment!!, id.toString())
                .commit()
    
            // Keep around the id for later.
            this.luid = id
        }
    }

    // When the bulbs update, scan to see if our virtual bulb has join us.
    override fun onEntitiesUpdated(ids: Collection<LUID>) {
        // Without a bound client no lookup is possible, so updates that arrive before binding or
        // after unbinding are ignored.
        val client = this.client?: return

        if(this.luid != null) {
            run {
                val bulb = client.getLight(this.luid!!)

                // A bulb that was removed or stopped responding sends the user back to the waiting
                // fragment. luid and screenShown are cleared so a later update can show the bulb
                // again.
                if (bulb == null || !bulb.reachability.isReachable) {
                    // The virtual bulb have went missing, the user need to
                    // wait for it again.

                    this.supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(
                            android.R.anim.fade_in,
                            android.R.anim.fade_out
                        )
                        .replace(android.R.id.content, VirtualWaitFragment())
                        .commit()

                    this.luid = null
                    this.screenShown = false
                }
            }
        } else {
            // There is no virtual bulb around, check if one of these bulbs is one.
            val bulbs = ids.toTypedArray()

            for (bulb in bulbs) {
                // The first device id whose light is a virtual bulb ends the loop, whether or not
                // that bulb is reachable.
                if (bulb.isDeviceLUID && VirtualBulbService.isVirtualBulb(client.getLight(bulb))) {
                    val bulbStruct = client.getLight(bulb)

                    if(VirtualBulbService.isVirtualBulb(bulbStruct) && bulbStruct != null &&
                        bulbStruct.reachability != null && bulbStruct.reachability.isReachable) {

                        // Don't show the screen twice, just incase.
                        if(!this.screenShown) {
                            this.showControlScreen(bulb)
                            this.luid = bulbStruct.id
                        }
                    }

                    // Only the first virtual bulb found is considered.
                    break
                }
            }
        }
    }

    /**
     * Scene and schedule updates do not affect the virtual bulb screen.
     */
    override fun onSceneUpdated(updateType: EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType) {
    }

    override fun onScheduleUpdated(updateType: EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType) {
    }

    // Remove the virtual bulb.
    private fun removeVirtualBulb() {
        // Only a bulb that was shown can be removed; otherwise a warning logs the missing client
        // or id.
        val client = this.client

        if(client != null && this.luid != null) {
            client.removeLight(this.luid!!)
        } else {
            Timber.w("Can't destroy it! %s %s", this.client, this.luid)
        }
    }
}
