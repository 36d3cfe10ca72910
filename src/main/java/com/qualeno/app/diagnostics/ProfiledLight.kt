/*
 * Measures the link quality of one light by sending it a request on each tick and counting the
 * replies. Each request carries this light's sourceBits plus an increasing sequence in the header
 * source field. Replies that echo the latest sequence count as received, and older ones count as
 * out of order. A drop in reported uptime counts as a reboot. When the tick reaches duration, a
 * summary string goes to results and the subject completes. dispose ends both subscriptions.
 */
package com.qualeno.app.diagnostics

import com.qualeno.core.entity.LUID
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.LightDevice
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.rx.SourcedMessage
import com.qualeno.core.transport.rx.TargetedMessage
import com.qualeno.core.transport.rx.UdpTransport
import com.qualeno.core.util.Log

import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.flowables.GroupedFlowable
import io.reactivex.subjects.PublishSubject

import java.net.InetAddress

import org.reactivestreams.Publisher

class ProfiledLight(
        messages: GroupedFlowable<LightDescriptor, SourcedMessage>,
        val transport: UdpTransport,
        val sourceBits: Long,
        tick: Observable<Long>,
        val duration: Long
) {
    val label = messages.key!!.serialNumber
    val deviceLuid: LUID = messages.key!!.source
    /**
     * Updated from every incoming message, so requests go to the light's latest address.
     */
    var address: InetAddress = messages.key!!.address

    /**
     * Last sequence sent, kept in the low 24 bits of the header source. It is pre-incremented, so
     * the first request carries 1.
     */
    var sequence = 0L
    var received = 0L
    var outOfOrder = 0L
    var sent = 0L
    var reboots = 0L
    var lastUptime = 0L
    val results = PublishSubject.create<String>()
    /**
     * Buffered Flowable view of results, so the service can merge it into its flatMap.
     */
    val resultPublisher = results.toFlowable(BackpressureStrategy.BUFFER) as Publisher<String>
    val disposables = CompositeDisposable()

    init {
        disposables.add(
                messages.subscribe {
                    address = it.address

                    // Only messages whose source carries all of this light's sourceBits are
                    // counted.
                    if (it.message.header.source and sourceBits == sourceBits) {
                        // For example, with sourceBits 0x81000000, a reply with source 0x81000005
                        // yields 5.
                        val sourceSequence = it.message.header.source and 0xffffff
                        if (sourceSequence == sequence) {
                            received++
                        } else if (sourceSequence < sequence) {
                            outOfOrder++
                        } else {
                            Log.d("received a future message?")
                        }


                        when (it.message.type) {
                            Protocol.MessageType.DEVICE_STATE_INFO -> {
                                val message = it.message as Device.StateInfoMessage
                                // A lastUptime of 0 means there is no earlier reading, so the
                                // first StateInfo never counts as a reboot.
                                if (lastUptime != 0L && lastUptime > message.payload.uptime) {
                                    reboots++
                                }
                                lastUptime = message.payload.uptime
                            }
                            else -> {}
                        }
                    }
                })

        disposables.add(
                tick.subscribe {
                    // Missing is derived from the other counters: for example, sent 20, received
                    // 17 and out of order 2 give missing 1.
                    if (it == duration) {
                        results.onNext("result $label" +
                                "\nsent messages: $sent" +
                                "\nreceived: $received" +
                                "\nreceived out of order: $outOfOrder" +
                                "\nmissing: ${sent - (received + outOfOrder)}" +
                                "\nreboots: $reboots\n"
                        )
                        results.onComplete()
                    } else {
                        // Even ticks send a LightDevice Get and odd ticks send a Device GetInfo.
                        // Both increment sequence.
                        if (it % 2 == 0L) {
                            // send get if dividable with 2
                            if (transport.sendMessage(TargetedMessage(LightDevice.GetMessage(LightDevice.Get()).apply {
                                        // The sequence advances even when sendMessage returns
                                        // false, but sent only counts sends that returned true.
                                        setHeader(deviceLuid, false, true, sourceBits or ++sequence)
                                    }, address))) {
                                sent++
                            }
                        } else {
                            // or get info on odd seconds
                            if (transport.sendMessage(TargetedMessage(Device.GetInfoMessage(Device.GetInfo()).apply {
                                        setHeader(deviceLuid, false, true, sourceBits or ++sequence)
                                    }, address))) {
                                sent++
                            }
                        }
                    }
                }
        )
    }

    fun dispose() {
        disposables.dispose()
    }
}
