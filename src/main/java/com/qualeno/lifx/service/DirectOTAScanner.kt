/*
 * Repeatedly broadcasts a device service discovery request over UDP and listens for replies on two
 * transports until one answers with a service state. Only one shared instance exists, reached
 * through scan. Incoming messages are delivered on the Android main thread, and discovery sends
 * run on an IO thread. The first service reply of any kind ends the scan by clearing both
 * subscriptions.
 */
package com.qualeno.lifx.service

import com.qualeno.core.entity.LUID
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.ReactiveTransportManager
import com.qualeno.core.transport.rx.SourcedMessage
import com.qualeno.core.transport.rx.TargetedMessage
import com.qualeno.core.transport.rx.UdpTransport
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class DirectOTAScanner {

    companion object {
        private val instance = DirectOTAScanner()

        @JvmStatic
        fun scan(listener: DirectOTAScannerListener) : DirectOTAScanner {
            if (!instance.running) {
                instance.listener = listener
                instance.startScanning()
            }
            return instance
        }
    }

    private var running: Boolean = false
    private var listener: DirectOTAScannerListener? = null

    private val intervalSeconds: Long = 5
    private val disposables = CompositeDisposable()

    interface DirectOTAScannerListener {
        fun onOtaExclusiveDevice(source: LUID)
    }

    val discoveryMessage = Device.GetServiceMessage().apply {
        this.setHeader(ReactiveTransportManager.BROADCAST_TARGET, ReactiveTransportManager.BROADCAST_SITE,
                true, 0, false)
    }

    val primaryTransport = UdpTransport(0)
    private val secondaryTransport = UdpTransport()

    /**
     * Requests go out only on primaryTransport, but replies are read from both transports. Each
     * side resubscribes on its own after an error, so one failing transport does not end the
     * merged stream.
     */
    private val messages: Flowable<SourcedMessage> = primaryTransport.messages
            .subscribeOn(Schedulers.io())
            .retryWhen { retryOnError(it) }
            .mergeWith(secondaryTransport.messages
                    .subscribeOn(Schedulers.io())
                    .retryWhen { retryOnError(it) }
            )

    // resubscribe to the transport 2 seconds after each error
    private fun retryOnError(errors: Flowable<Throwable>): Flowable<Long> {
        return errors.flatMap { retryAfterDelay(it) }
    }

    /**
     * The error is not inspected, so every error waits the same fixed delay. The timer's single
     * emission is what triggers the resubscribe.
     */
    private fun retryAfterDelay(e: Throwable): Flowable<Long> {
        return Flowable.timer(2, TimeUnit.SECONDS)
    }

    fun stopScanning() {
        if (running) {
            running = false
            // clear rather than dispose leaves the composite usable, so startScanning can add new
            // subscriptions later.
            disposables.clear()
        }
    }

    fun startScanning() {
        if (!running) {
            running = true

            disposables.add(messages
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe{handleMessage(it)})

            // The first broadcast goes out 2 seconds after start, then one every intervalSeconds,
            // for example at 2 s, 7 s and 12 s.
            disposables.add(Observable.interval(2, intervalSeconds, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .subscribe{sendDiscovery(it)})
        }
    }

    private fun handleMessage(message: SourcedMessage) {
        when (message.message.type) {
            Protocol.MessageType.DEVICE_STATE_SERVICE -> {
                val service = message.message as Device.StateServiceMessage
                val payload = service.payload
                if (payload.service == Device.Service.OTA_EXCLUSIVE) {
                    listener?.onOtaExclusiveDevice(service.source)
                }
                // Scanning stops on any service reply, including replies that are not OTA
                // exclusive, so another scan call is needed to look again.
                stopScanning()
            }
            else -> {}
        }
    }

    private fun sendDiscovery(l: Long) {
        primaryTransport.sendMessage(TargetedMessage(discoveryMessage, UdpTransport.broadcastAddress))
    }
}
