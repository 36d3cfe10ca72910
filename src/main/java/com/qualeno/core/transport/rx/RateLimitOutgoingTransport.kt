/*
 * Queues outgoing messages into one of two throttled Rx pipelines and sends each one through the
 * wrapped transport at a fixed spacing. startLimiting creates the emitters, so it must be called
 * before sendMessage can accept anything. Before that, or after the pipelines are disposed,
 * sendMessage returns false. isLegacyTransport chooses the pipeline, and the destination address
 * is read from provideAddress when the message is sent.
 */
package com.qualeno.core.transport.rx

import com.qualeno.core.structle.Message
import hu.akarnokd.rxjava2.operators.FlowableTransformers
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * Apply this to a standard outgoing transport in order to rate limit outgoing messages
 * to devices on UDP.
 *
 * @param transport The UDP or Hybrid transport on which the messages are sent
 * to the devices.
 * @param isLegacyTransport Whether or not this channel is using a legacy transport
 * @param provideAddress A getter for the transports current address.
 * @param scheduler The [Scheduler] used to throttle messages.
 */
class RateLimitOutgoingTransport(
    private val transport: ITransport,
    var isLegacyTransport: Boolean,
    private val provideAddress: () -> InetAddress?,
    private val scheduler: Scheduler = Schedulers.io()
) : IOutgoingTransport {
    /**
     * Set when the legacy pipeline is subscribed and cleared on cancel, so null means that
     * pipeline is not running.
     */
    var legacyMessageRateEmitter: FlowableEmitter<in Message>? = null
    var messageRateEmitter: FlowableEmitter<in Message>? = null

    /**
     * Returns true as soon as the message is queued, not when it is sent. The TargetedMessage's
     * address is discarded.
     */
    override fun sendMessage(message: TargetedMessage): Boolean {
        return when {
            isLegacyTransport && legacyMessageRateEmitter != null -> {
                legacyMessageRateEmitter?.onNext(message.message)
                true
            }
            !isLegacyTransport && messageRateEmitter != null -> {
                messageRateEmitter?.onNext(message.message)
                true
            }
            else -> false
        }
    }

    /**
     * Disposing the returned CompositeDisposable cancels both pipelines, and doOnCancel then nulls
     * their emitters. Serialized emitters let onNext be called from several threads. BUFFER keeps
     * every queued message while spanout holds it back.
     */
    fun startLimiting(): Disposable {
        return CompositeDisposable().apply {
            add(
                Flowable.create({ emitter: FlowableEmitter<Message> ->
                    legacyMessageRateEmitter = emitter.serialize()
                }, BackpressureStrategy.BUFFER)
                    .doOnCancel { legacyMessageRateEmitter = null }
                    .subscribeOn(scheduler)
                    .compose(FlowableTransformers.spanout<Message>(legacyDeviceMessageRate, TimeUnit.MILLISECONDS, scheduler))
                    .subscribe { message -> provideAddress()?.let { transport.sendMessage(TargetedMessage(message, it)) } }
            )

            // Same as the legacy pipeline except for the spacing. At send time, a message is
            // silently dropped if provideAddress returns null.
            add(
                Flowable.create({ emitter: FlowableEmitter<Message> ->
                    messageRateEmitter = emitter.serialize()
                }, BackpressureStrategy.BUFFER)
                    .doOnCancel { messageRateEmitter = null }
                    .subscribeOn(scheduler)
                    .compose(FlowableTransformers.spanout<Message>(deviceMessageRate, TimeUnit.MILLISECONDS, scheduler))
                    .subscribe { message -> provideAddress()?.let { transport.sendMessage(TargetedMessage(message, it)) } }
            )
        }
    }

    companion object {

        /**
         * Milliseconds between sends: 200 ms allows at most five messages per second, and 40 ms
         * allows 25.
         */
        val legacyDeviceMessageRate = 200L
        val deviceMessageRate = 40L
    }
}
