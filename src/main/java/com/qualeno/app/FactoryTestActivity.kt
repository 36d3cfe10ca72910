/*
 * Shows a tabbed pager of factory-test fragments for one light, whose id comes from the launching
 * intent. On each resume it takes one of two paths. On a fresh-device network it opens a raw
 * UdpTransport and logs incoming messages. Otherwise it starts LifxService with discovery enabled
 * and binds to it, and onBound then loads the light's target and seeds the fragments' controls
 * with its colour. onPause undoes whichever path ran. The transport, light target and client are
 * exposed read-only for the rest of the app.
 */
package com.qualeno.app

import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.qualeno.app.factorytest.HSBKFragment
import com.qualeno.app.factorytest.TabsPageAdapter
import com.qualeno.core.Client
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.transport.rx.UdpTransport
import com.qualeno.core.structle.Protocol
import com.qualeno.core.util.Log
import com.qualeno.lifx.R
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.util.NetworkUtil

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class FactoryTestActivity : AppCompatActivity(), LifxService.OnBindListener {

    private var pager : ViewPager? = null
    private var serviceConnection: ServiceConnection? = null
    private var lifxService: LifxService? = null
    /**
     * Non-null only between onResume or onBound creating it and onPause clearing it; onResume
     * builds it with port argument 0, onBound with the default constructor.
     */
    var transport: UdpTransport? = null
        private set
    private var pageAdapter: TabsPageAdapter? = null

    private var lightId: String? = null
    var lightTarget: LightTarget? = null
        private set


    /**
     * Holds at most the UDP logging subscription; clear() disposes it but keeps the container
     * usable for the next resume.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_factory_test)

        pager = findViewById(R.id.pager)
        actionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }


        // Without extras lightId stays null, and onBound dereferences it with !!, so the intent
        // must carry ENTITY_KEY.
        intent.extras?.let {
            lightId = it.getString(HSBKFragment.ENTITY_KEY)
        }

        pageAdapter = TabsPageAdapter(supportFragmentManager,lightId)
        pager?.adapter = pageAdapter

    }

    override fun onResume() {
        super.onResume()
        // On retry, resubscribe two seconds after each error
        val responseListener = if (NetworkUtil.isConnectedToFreshDevice(baseContext)) {
            transport = UdpTransport(0)
            transport?.messages
                    ?.subscribeOn(Schedulers.io())
                    ?.retryWhen { errors: Flowable<Throwable> -> errors.flatMap { _ -> Flowable.timer(2, TimeUnit.SECONDS) } }
                    ?.filter { msg -> !(msg.message.header.type == Protocol.MessageType.DEVICE_GET_SERVICE.toInteger()) }
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe { Log.d(it.toString()) }
        } else {
            startService(Intent(this, LifxService::class.java).putExtra("com.qualeno.lifx.service.LifxService.discovery", true))
            // onBound and onPause act only while this is non-null, so a bind callback arriving
            // after onPause does nothing.
            serviceConnection = LifxService.connect(this, this)
            null
        }
        responseListener?.let {disposables.add(it)}
    }

    override fun onPause() {
        // Client networking is re-enabled and reconnected before unbinding, reversing what onBound
        // did on a fresh-device network; client is read through lifxService, so this must run
        // before that is cleared.
        serviceConnection?.let {
            client?.setNetworkEnabled(true)
            client?.reconnect()
            unbindService(it)
            lifxService = null
            serviceConnection = null
        }
        disposables.clear()
        transport=null
        super.onPause()
    }


    /**
     * Every menu item, including home-up, acts as back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onBackPressed()
        return true
    }

    override fun onBound(service: LifxService) {
        serviceConnection?.let {
            lifxService = service

            // If no entity matches, lightTarget becomes null and both fragments receive a null
            // colour.
            val lightEntity =service.client.getLightEntity(LUID(lightId!!))
            lightTarget = lightEntity?.lightTarget
            // Fragments are seeded only if the adapter has already created them.
            pageAdapter?.let {adapter->
                adapter.hsbkFragment?.let { hsbkFragment ->
                    hsbkFragment.initializeBars(lightTarget?.color)

                }
                adapter.rgbwFragment?.let { rgbFragment ->

                    rgbFragment.bindListeners(lightTarget?.color)
                }
            }


            // On a fresh-device network the service client is taken offline and a direct
            // UdpTransport is used instead.
            if(NetworkUtil.isConnectedToFreshDevice(baseContext)) {
                client!!.setNetworkEnabled(false)
                client!!.disconnect()
                transport =     UdpTransport()
            }

        }
    }

    override fun onUnbound() {

    }

    /**
     * Null whenever the service is not bound.
     */
    val client: Client?
        get() = lifxService?.client
}
