/*
 * Runs a timed connectivity profile of the lights whose messages arrive on a UDP transport. The
 * first intent sets up three subscriptions around a shared one-second ticker. The first groups
 * transport messages per light and builds a ProfiledLight for each group. The second repeats a
 * broadcast GetService discovery. The third posts progress and finishes three ticks after the
 * duration. Each light's result is appended to resultBuffer, and the final text goes into a
 * notification that opens DiagnosticsActivity. The started flag makes later intents do nothing
 * while a run is active.
 */
package com.qualeno.app.diagnostics

import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.NotificationCompat

import com.qualeno.app.DiagnosticsActivity
import com.qualeno.core.structle.Device
import com.qualeno.core.transport.rx.ReactiveTransportManager
import com.qualeno.core.transport.rx.SourcedMessage
import com.qualeno.core.transport.rx.TargetedMessage
import com.qualeno.core.transport.rx.UdpTransport
import com.qualeno.core.util.Log
import com.qualeno.lifx.R

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

class ProfilingService : IntentService {

    companion object {
        private val BROADCAST_ACTION = "com.qualeno.app.diagnostics.BROADCAST"
        /**
         * Extras key under which the result text is handed to DiagnosticsActivity; FILTER_ID and
         * getResultKey return the same string.
         */
        private var RESULT_DATA_KEY = "com.qualeno.app.diagnostics.RESULT_DATA"

        val FILTER_ID get() = RESULT_DATA_KEY

        fun getResultKey(): String {
            return RESULT_DATA_KEY
        }
    }

    val disposables = CompositeDisposable()
    /**
     * Outer stream fed to switchOnNext. Completing it in the ticker watcher marks that no new
     * message source will follow.
     */
    val messageStreams = PublishSubject.create<Flowable<SourcedMessage>>()
    /**
     * publish().refCount() shares one interval across all ProfiledLights and the watcher, so their
     * tick values line up. A light that appears late joins at the current tick and gets fewer
     * requests before tick == duration.
     */
    val ticker = Observable.interval(0, 1, TimeUnit.SECONDS).publish().refCount()

    val discoveryMessage = Device.GetServiceMessage().apply {
        setHeader(ReactiveTransportManager.BROADCAST_TARGET, ReactiveTransportManager.BROADCAST_SITE, true, 0L, false)
    }

    val resultBuffer = StringBuffer().append("Connectivity results\n")
    /**
     * Value in 0..99, reused for both progress and results, so the result notification replaces
     * the progress one.
     */
    private val notificationId = (Math.random() * 100).toInt()
    private val channelId = "profiling"

    var sequence = 0L

    var started = false

    constructor() : super("ProfilingService")
    constructor(name: String?) : super(name)

    private val lights = mutableMapOf<String, ProfiledLight>()

    override fun onHandleIntent(intent: Intent?) {
        if (!started) {
            started = true
            // Duration in ticks comes from the "duration" query parameter of the intent data,
            // defaulting to 20; a non-numeric value makes toLong throw.
            val duration = intent?.data?.getQueryParameter("duration")?.toLong() ?: 20
            val transport = UdpTransport(0)

            disposables.add(
                    Flowable.switchOnNext(messageStreams
                            .toFlowable(BackpressureStrategy.BUFFER))
                            .observeOn(Schedulers.io())
                            .groupBy { LightDescriptor(it) }

                            .flatMap {
                                // Each new group takes the next sequence. For example, the first
                                // light gets (0x80 or 1) shl 24 = 0x81000000, leaving the low 24
                                // bits for its per-request sequence.
                                sequence++
                                val sourceBits = (0x01L shl 7 or sequence) shl 24

                                val light = ProfiledLight(it, transport, sourceBits, ticker, duration)
                                // Keyed by serial number, matching LightDescriptor equality, so
                                // each group maps to one entry.
                                lights[light.label] = light

                                light.resultPublisher
                            }

                            .reduce(resultBuffer) { buffer, result ->
                                buffer.append(result).append("\n")
                            }
                            .subscribe(Consumer {
                                Log.d("overall result $it")
                            })
            )

            // Broadcasts discovery every 5 seconds after a 2-second delay, so lights keep joining
            // and answering.
            disposables.add(
                    Observable.interval(2, 5, TimeUnit.SECONDS)
                            .observeOn(Schedulers.io())
                            .subscribe {
                                transport.sendMessage(TargetedMessage(discoveryMessage, UdpTransport.broadcastAddress))
                            }
            )

            disposables.add(
                    ticker.subscribe {
                        // Finishing three ticks after ProfiledLights emit at tick == duration
                        // gives their results time to reach resultBuffer; with duration 20 this
                        // fires at tick 23.
                        if (it != null && it == duration + 3) {
                            messageStreams.onComplete()
                            // The text is read straight from resultBuffer, which the reduce step
                            // appends to, rather than from the reduce result.
                            val s = resultBuffer.toString()
                            showResultsNotification(s)

                            lights.values.forEach { it.dispose() }
                            // Disposing the composite stops the ticker watcher, the discovery
                            // broadcast and the grouping pipeline.
                            disposables.dispose()
                            started = false
                        }

                        // Progress is posted for ticks 0 through duration, showing total minus
                        // elapsed as the remaining count.
                        if (it <= duration) {
                            showProgress(it, duration)
                        }
                    }
            )

            // Pushed only after all subscriptions exist, so no message reaches the pipeline before
            // it is set up.
            messageStreams.onNext(transport.messages)
            Log.d("started profiling for $duration seconds")
        }
    }

    private fun showProgress(elapsed: Long, total: Long) {
        val builder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.light_list_options_diagnostics)
                .setContentTitle("Running profiling")
                .setContentText("remaining ${total - elapsed}/$total")

        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, builder.build())
    }

    private fun showResultsNotification(result: String) {
        val builder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.light_list_options_diagnostics)
                .setContentTitle("Profiling results ready")
                .setContentText("open diagnostics")
                .setAutoCancel(true)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))

        val openResults = Intent(this, DiagnosticsActivity::class.java)

        val extras = Bundle()
        extras.putString(RESULT_DATA_KEY, result)
        openResults.putExtras(extras)

        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addParentStack(DiagnosticsActivity::class.java)
        stackBuilder.addNextIntent(openResults)

        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 0, so the newest result is delivered.
        val openPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

        builder.setContentIntent(openPendingIntent)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(notificationId, builder.build())
    }
}
