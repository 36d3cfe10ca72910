/*
 * Runs the network side of a virtual bulb. On creation it builds a TCP transport to a host and
 * port read from preferences, falling back to the companion defaults, and binds to the LIFX
 * service. Once bound, it subscribes once to the transport's messages and registers the transport
 * with the client. The first incoming message supplies the bulb's id, which is stored in both the
 * service and the transport, announced with a local entities-updated broadcast, and answered by
 * three device state messages pushed into the transport. On destroy it disposes the subscription,
 * removes the light and the transport from the client, and unbinds.
 */
package com.qualeno.app.virtual

import android.app.Service
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager

import com.qualeno.core.Client
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.structle.Device
import com.qualeno.core.transport.rx.ICustomTransport
import com.qualeno.core.transport.rx.InsecureTcpTransport
import com.qualeno.core.transport.rx.SourcedMessage
import com.qualeno.core.transport.rx.TransportType
import com.qualeno.core.transport.rx.UdpTransport
import com.qualeno.lifx.service.LifxService

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class VirtualBulbService : Service(), LifxService.OnBindListener {

    private var serviceConnection: ServiceConnection? = null
    private var client: Client? = null
    /**
     * Set once, from the source of the first received message, and unchanged after that.
     */
    private var luid: LUID? = null

    private lateinit var transport: VirtualBulbTransport
    /**
     * Holds the single message subscription; its size also serves as the already-subscribed flag.
     */
    private val disposables = CompositeDisposable()


    override fun onBind(intent: Intent): IBinder? {
        // Returns a plain Binder with no interface; the activity starts this service rather than
        // binding to it.
        return Binder()
    }

    override fun onCreate() {
        super.onCreate()
        // The server's host and port, which settings can point elsewhere
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Stored preference values override the companion host and port; the transport's third
        // argument is always 0.
        this.transport = VirtualBulbTransport(prefs.getString(HOST_KEY, host)!!, prefs.getInt(PORT_KEY, port), 0)
        serviceConnection = LifxService.connect(this, this)
    }

    // Once bound, listen for when a Virtual Bulb enters the network
    @Synchronized override fun onBound(service: LifxService) {
        this.client = service.client

        // Every rebinding calls subscribeMessages again, and the disposables check there prevents
        // a second subscription.
        if(autoStart) {
            this.subscribeMessages()
        }
    }

    private fun subscribeMessages() {
        val client = this.client ?: return

        // size() is 0 only before the first subscription or after onDestroy clears it, so a
        // rebinding neither subscribes nor registers the transport twice.
        if(disposables.size() == 0) {
            disposables.add(
                transport.observableMessages
                    .subscribeOn(Schedulers.io())
                    .subscribe { message ->
                        if (this@VirtualBulbService.luid == null) {
                            // Lets handlesDevice claim this id for the transport.
                            transport.setLuid(message.message.source)

                            this@VirtualBulbService.luid = message.message.source
                            // Sends the new id in an entities-updated broadcast, so the activity's
                            // onEntitiesUpdated can look the light up.
                            this.broadcastEntityUpdate(this.luid!!)

                            // Pushes state replies into the transport's own subscriber, addressed
                            // to the broadcast address and headed with the bulb's id; the
                            // null-safe call drops them if no subscriber exists yet.
                            this.transport.subscriber?.onNext(
                                SourcedMessage(
                                    TransportType.CLOUD,
                                    UdpTransport.broadcastAddress,
                                    Device.StateVersionMessage(
                                        Device.StateVersion(
                                            1,
                                            17,
                                            0
                                        )
                                    ).apply {
                                        setHeader(this@VirtualBulbService.luid)
                                    }
                                )
                            )
                            this.transport.subscriber?.onNext(
                                SourcedMessage(
                                    TransportType.CLOUD,
                                    UdpTransport.broadcastAddress,
                                    Device.StateWifiFirmwareMessage(
                                        Device.StateWifiFirmware(0, 0, 0)
                                    ).apply {
                                        setHeader(this@VirtualBulbService.luid)
                                    }
                                )
                            )
                            this.transport.subscriber?.onNext(
                                SourcedMessage(
                                    TransportType.CLOUD,
                                    UdpTransport.broadcastAddress,
                                    Device.StateHostFirmwareMessage(
                                        Device.StateHostFirmware(0, 0, 0)
                                    ).apply {
                                        setHeader(this@VirtualBulbService.luid)
                                    }
                                )
                            )
                        }
                    }
            )

            // Register transport.
            client.addCustomTransport(transport)
        }
    }

    override fun onUnbound() {
        this.client = null
    }

    // Handle service destruction.
    override fun onDestroy() {
        // Disposing first stops the message handler before the light and transport are removed.
        this.disposables.clear()

        val client = this.client
        if(client != null) {
            val luid = this.luid
            if(luid != null) {
                // Remove light.
                client.removeLight(luid)
            }

            // Remove the custom transport.
            client.removeCustomTransport(this.transport)
        }

        unbindService(this.serviceConnection)
        super.onDestroy()
    }

    private fun broadcastEntityUpdate(id: LUID) {
        // The broadcast carries the ids as strings in an ArrayList extra.
        val ids = ArrayList<String>()
        ids.add(id.toString())

        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("com.qualeno.lifx.service.LifxService.entities_updated")
                .putStringArrayListExtra("com.qualeno.lifx.service.LifxService.ids", ids))
    }

    companion object {

        // Whether messages are subscribed to as soon as the service is bound.
        private var autoStart = true

        // Configure the hostname and port that VirtualBulbs connect to.
        private var host = "virtualbulb.example"
        private var port = 56750
        const val HOST_KEY = "virtual_bulb_host"
        const val PORT_KEY = "virtual_bulb_port"

        /**
         * Delegates to Light.isVirtualBulb, which receives the possibly null lights that callers
         * pass in.
         */
        fun isVirtualBulb(light: Light?): Boolean {
            return Light.isVirtualBulb(light)
        }
    }

    // Virtual bulb transport.
    class VirtualBulbTransport(host: String, port: Int, flags: Int) : InsecureTcpTransport(host, port, flags), ICustomTransport {

        // Shared message stream that resubscribes two seconds after an error.
        override val observableMessages: Flowable<SourcedMessage> = this.messages
            .subscribeOn(Schedulers.io())
            .retryWhen { errors -> errors.flatMap { Flowable.timer(2, TimeUnit.SECONDS) } }
            .publish()
            .refCount()

        /**
         * Null until the first message arrives, so before then handlesDevice matches no device.
         */
        private var luid: LUID? = null

        fun setLuid(luid: LUID) {
            this.luid = luid
        }

        /**
         * Lets the client route traffic for exactly one id, the virtual bulb's, through this
         * transport.
         */
        override fun handlesDevice(id: LUID): Boolean {
            return this.luid == id
        }
    }
}
