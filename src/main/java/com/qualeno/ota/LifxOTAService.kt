/*
 * Runs firmware updates for a list of lights, one at a time, as a foreground Android service. The
 * service is started with intents that carry light ids and a downgrade flag; it is never bound.
 * New ids go into a single-observer queue that is zipped with a pump subject, so a target is only
 * released after pumpNextTarget emits, and every update path calls it when it ends in success or
 * failure. Once a Client arrives from binding to LifxService, each light's firmware is prepared
 * and the light is updated over HTTP from the embedded OTAHTTPServer, or with the OTAv2 or OTAv1
 * updater, chosen by its capabilities. Progress goes out as OTA_STATUS_BROADCAST intents from
 * notifyStatus, and stop tears everything down when the queue runs dry or a cancel intent arrives.
 */
package com.qualeno.ota

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat

import com.qualeno.core.Client
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.FirmwareChannels
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.ManifestFirmwareRelease
import com.qualeno.core.entity.command.TriggerHTTPOTACommand
import com.qualeno.core.entity.command.UpdateColorCommand
import com.qualeno.core.entity.command.UpdatePowerStateCommand
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.util.Log
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ObservableServiceConnection
import com.qualeno.lifx.service.ServiceBindInfo
import com.qualeno.ota.v1.LifxAndroidOTAv1
import com.qualeno.ota.v2.LifxAndroidOTAv2

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.UnicastSubject

import java.io.IOException
import java.util.HashSet
import java.util.concurrent.TimeUnit

class LifxOTAService : Service() {
    companion object {
        const val LIFX_OTA_HTTP_TARGETS = "lifx_ota_http_targets"
        const val LIFX_OTA_SERVICE_ID = 23652
        const val DOWNGRADE = "lifx_firmware_downgrade"

        /**
         * Shared by every instance of the service. Each instance increments it before building its
         * server, so the first one listens on 8091. triggerUpdateAndObserveServe later reads this
         * same value as the port it sends to the light.
         */
        var serverPort = 8090

        const val OTA_STATUS_BROADCAST = "com.qualeno.ota.OTA_STATUS_BROADCAST"
        const val OTA_CANCEL_ACTION = "HTTP_OTA_STATUS_BROADCAST_CANCEL"
        const val OTA_STATUS_BROADCAST_EXTRA_NAME = "OTA_STATUS_BROADCAST_EXTRA_NAME"
        const val OTA_STATUS_BROADCAST_EXTRA_MODEL = "OTA_STATUS_BROADCAST_EXTRA_MODEL"
        const val OTA_STATUS_BROADCAST_EXTRA_UPDATER_ID = "OTA_STATUS_BROADCAST_EXTRA_UPDATER_ID"
        const val OTA_STATUS_BROADCAST_EXTRA_ID = "OTA_STATUS_BROADCAST_EXTRA_ID"
        const val OTA_STATUS_BROADCAST_EXTRA_TARGETS = "OTA_STATUS_BROADCAST_EXTRA_TARGETS"
        const val OTA_STATUS_BROADCAST_EXTRA_STATUS = "OTA_STATUS_BROADCAST_EXTRA_STATUS"
        const val OTA_STATUS_BROADCAST_EXTRA_VERSION = "OTA_STATUS_BROADCAST_EXTRA_VERSION"

        const val OTA_STATUS_BROADCAST_EXTRA_PROGRESS = "OTA_STATUS_BROADCAST_EXTRA_PROGRESS"

        const val OTA_STATUS_BROADCAST_EXTRA_COUNT = "OTA_STATUS_BROADCAST_EXTRA_COUNT"

        /**
         * The status values fall into bands: negative ones describe the service itself, 1–4 and
         * 11–14 are in-progress steps, 101–105 and 150 lie between StatusStoppedThreshold and
         * StatusSuccessThreshold, and StatusUpdateSuccessful (201) lies above
         * StatusSuccessThreshold.
         */
        const val StatusStoppedThreshold = 100
        const val StatusHttpOtaServiceStopped = -100
        const val StatusHttpOtaServiceCanceled = -101
        const val StatusHttpOtaServiceStarted = -400

        const val StatusWaiting = 0

        const val StatusPrepareFirmware = 1
        const val StatusAskingToDownload = 2
        const val StatusDownloadStarted = 3
        const val StatusWaitingForReboot = 4
        const val StatusIncompleteDownload = 101
        const val StatusFailedDownload = 102
        const val StatusPrepareFirmwareFailed = 103
        const val StatusFailedToReappear = 104
        const val StatusFailedToReappearUpdated = 105

        const val StatusSuccessThreshold = 200
        const val StatusUpdateSuccessful = 201

        const val StatusDiscoveringLight = 11
        const val StatusUploadingFirmware = 12
        const val StatusFinalizing = 13
        const val StatusRebooting = 14

        /**
         * Sent only from OTAv1 progress callbacks, together with the progress extra.
         */
        const val StatusUploadingFirmwareProgress = -500

        const val StatusUpdateError = 150
    }

    /**
     * Returning null means no one can bind to this service; it is driven only through start
     * intents handled in onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Built during construction, so the port is fixed for each instance. The server is only
     * started in onStartCommand, and only if it is not already alive.
     */
    internal val httpServer = OTAHTTPServer(this, ++serverPort)
    /**
     * Holds the LifxService binding, the queue subscription and every per-light chain. Clearing it
     * in stop() unbinds, removes server listeners and cancels polling in one step.
     */
    internal val disposables = CompositeDisposable()

    /**
     * Ids accepted by any start intent during this instance's lifetime. Nothing removes them, so
     * an id repeated in a later intent is not queued twice. Requeues from observeLightReappearing
     * call queueTarget directly and do not pass through this set.
     */
    private val seenHTTPOTATargets = HashSet<String>()

    /**
     * Ids sent with the started broadcast. pumpNextTarget drops the head on every call, including
     * the first pump issued by runOtaProcess.
     */
    private var pendingUpdates: MutableList<String> = mutableListOf()
    /**
     * Number of queued targets not yet released by the pump. queueTarget adds one and each pump
     * emission takes one; at zero, the next pump completes the queue instead.
     */
    private var countPendingTargets = 0

    /**
     * Last light, status and version given to notifyStatus, replayed when another start intent
     * arrives.
     */
    private var currentTarget : Light? = null
    private var currentStatus = StatusWaiting
    private var currentVersion : String? = null

    /**
     * UnicastSubject buffers targets until its single observer subscribes, so ids queued before
     * the client is bound are kept. Because it accepts only one observer, runOtaProcess is guarded
     * by hasObservers.
     */
    private val httpOtaQueue : UnicastSubject<Pair<LUID, Boolean>> = UnicastSubject.create()
    /**
     * A PublishSubject drops items sent while nothing is subscribed, which is why runOtaProcess
     * subscribes the zip first and only then pumps.
     */
    private val httpOtaQueuePumper : PublishSubject<Any> = PublishSubject.create()

    /**
     * Set from the LifxService binding. While it is null, no update process is started.
     */
    private var client : Client? = null
    /**
     * Channel id for the foreground notification; the channel itself is only created on Android O
     * and later.
     */
    val channelId = "firmware"

    /**
     * Order matters here. Clearing disposables first cancels the binding, server listeners and
     * pending chains before the server stops. stopForeground(false) drops foreground state but
     * leaves the notification posted.
     */
    fun stop() {
        Log.w("OTA : stopping HTTP OTA service")
        disposables.clear()
        httpServer.stop()
        stopSelf()
        // This broadcast carries no light, but notifyStatus still overwrites currentStatus with
        // the stopped code.
        notifyStatus(null, StatusHttpOtaServiceStopped, null)
        stopForeground(false)
    }
    /**
     * Runs for every start intent, each of which may add targets. START_STICKY lets the system
     * recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.w("OTA : service started")

        // A sticky restart delivers a null intent, and the method returns before touching any
        // state.
        if (intent == null) {
            return Service.START_STICKY
        }

        // Receivers see two broadcasts in this order: canceled here, then stopped from stop().
        if (intent.action == OTA_CANCEL_ACTION) {
            notifyStatus(null, StatusHttpOtaServiceCanceled, null)
            stop()
            return Service.START_STICKY
        }

        // A failure to open the port is only logged and targets are still queued. HTTP updates
        // then get no serve callbacks and end through their timeouts.
        try {
            // The isAlive check lets repeated start intents reuse the running server.
            if (!httpServer.isAlive) {
                httpServer.start()
            }
        } catch (e: IOException) {
            Log.e("Failed to start server", e)
        }

        var targets = intent.getStringArrayListExtra(LIFX_OTA_HTTP_TARGETS)
        val downgrade = intent.getBooleanExtra(DOWNGRADE, false)

        var count = 0
        val targetIds = arrayListOf<String>()
        if (targets != null) {
            for (targetId in targets) {
                // add returns false for an id already seen, so duplicates within one intent or
                // across intents are skipped, and count only covers new ids. Example: after an
                // earlier intent with B, the targets [A, B, A] queue only A and give count 1.
                if (seenHTTPOTATargets.add(targetId)) {
                    queueTarget(LUID(targetId), downgrade)
                    targetIds.add(targetId)
                    pendingUpdates.add(targetId)
                    count++
                }
            }
        }

        // Lets the sender of a new intent catch up with the light currently being updated before
        // the started broadcast goes out.
        if (currentTarget != null) {
            notifyStatus(currentTarget, currentStatus, currentVersion)
        }

        // count is the number of new ids from this intent, while pendingUpdates lists every id not
        // yet dropped by a pump.
        notifyStatus(null, StatusHttpOtaServiceStarted, null, count, pendingUpdates)

        Log.w("OTA : OTA service started, added ${targets?.size ?: 0} with downgrade : $downgrade : $targets")

        // The channel must exist before startForeground on Android O and later, because the
        // notification refers to channelId.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(NotificationChannel(channelId,"Firmware Update",NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this,channelId).setSmallIcon(android.R.drawable.stat_sys_download).setVisibility(1).setPriority(1).build()
        startForeground(LIFX_OTA_SERVICE_ID, notification)

        // Prevents a later start intent from binding again once a client is known.
        if (client == null) {
            // Binds to LifxService and unbinds again when the subscription is cancelled
            val serviceSource = Observable.create<ServiceBindInfo<LifxService>> { observer ->
                val serviceConnection = ObservableServiceConnection(observer, LifxService::class.java)
                val serviceIntent = Intent(this, LifxService::class.java)
                // Flags 0 omits BIND_AUTO_CREATE, so the connection only arrives once LifxService
                // is running through some other start.
                bindService(serviceIntent, serviceConnection, 0)
                observer.setCancellable {
                    unbindService(serviceConnection)
                }
            }

            // Every connection callback replaces client, and a callback without a value sets it
            // back to null.
            disposables.add(serviceSource.subscribe { bindInfo ->
                client = bindInfo.value?.client

                client?.let {
                    // UnicastSubject rejects a second observer, so a reconnection after the
                    // process has started does not subscribe again.
                    if (!httpOtaQueue.hasObservers()) {
                        runOtaProcess(it)
                    }
                }
            })
        }

        return Service.START_STICKY
    }

    /**
     * Serializes the updates. Each released target is processed in full and must call
     * pumpNextTarget exactly once when it ends, or the queue stalls.
     */
    private fun runOtaProcess(client: Client) {
        // Each queued target is only released once the pumper emits
        disposables.add(httpOtaQueue.zipWith(httpOtaQueuePumper, BiFunction<Pair<LUID, Boolean>, Any, Pair<LUID, Boolean>> { target, _ ->
            target
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ pair: Pair<LUID, Boolean> ->
                    val id = pair.first
                    val downgrade = pair.second

                    // Set for every released target and reset only when the whole queue ends or
                    // errors.
                    client.otaRunning = true

                    // A light the client does not know by this id is skipped by the pump further
                    // down.
                    val light = client.getLight(id)
                    if (light != null) {
                        // Color and power are captured before the update so that
                        // observeLightReappearing can restore them once the new firmware is
                        // confirmed.
                        val color = light.color
                        val state = light.powerState

                        notifyStatus(light, StatusPrepareFirmware, null)

                        // Firmware preparation runs on the io scheduler, and the update path is
                        // chosen back on the main thread. Capabilities are tested in the order
                        // HTTP, OTAv2, OTAv1, so a light supporting several of them is updated
                        // over HTTP.
                        disposables.add(prepareFirmwareForOta(light)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe { (ready, firmwareVersion) ->
                                    if (!ready || firmwareVersion == null) {
                                        // A false ready flag and a missing manifest release are
                                        // both treated as failure, and this light is skipped.
                                        notifyStatus(light, StatusPrepareFirmwareFailed, null)
                                        pumpNextTarget()
                                    } else if (light.hasSupport(DeviceCapabilities.PROTOCOL_HTTP_UPGRADE)) {
                                        // The HTTP download must finish before polling for the
                                        // reboot starts. Success and error both advance the queue,
                                        // since failures were already broadcast inside the chain.
                                        disposables.add(
                                                httpOtaUpgrade(light, downgrade, firmwareVersion).andThen(observeLightReappearing(light, downgrade, firmwareVersion, color, state)).subscribe({
                                                    pumpNextTarget()
                                                }) {
                                                    pumpNextTarget()
                                                }
                                        )
                                    } else if (light.hasSupport(DeviceCapabilities.PROTOCOL_OTAv2)) {
                                        // delay postpones only completion, by five seconds; with
                                        // Completable.delay's default, errors pass through without
                                        // waiting.
                                        disposables.add(otaUpgrade(LifxAndroidOTAv2(assets, filesDir.path, client), light, firmwareVersion)
                                                .delay(5, TimeUnit.SECONDS)
                                                .subscribeOn(Schedulers.io())
                                                .subscribe({
                                                    pumpNextTarget()
                                                }) {
                                                    pumpNextTarget()
                                                })
                                    } else if (light.hasSupport(DeviceCapabilities.PROTOCOL_OTAv1)) {
                                        disposables.add(otaUpgrade(LifxAndroidOTAv1(assets, client), light, firmwareVersion)
                                                .delay(5, TimeUnit.SECONDS)
                                                .subscribeOn(Schedulers.io())
                                                .subscribe({
                                                    pumpNextTarget()
                                                }) {
                                                    pumpNextTarget()
                                                })
                                    } else {
                                        // A light with none of the three capabilities is skipped
                                        // without any status broadcast.
                                        pumpNextTarget()
                                    }
                                })
                    }

                    // Kept outside the light != null block so an unknown id still releases the
                    // next target.
                    if (light == null) {
                        pumpNextTarget()
                    }
                }, {
                    // Any error in the queue subscription ends the whole service.
                    client.otaRunning = false

                    stop()
                }, {
                    // Completion comes from pumpNextTarget completing the pumper once
                    // countPendingTargets is zero. zip then completes, and the service stops
                    // itself.
                    client.otaRunning = false

                    stop()
                }))

        //Start the queue pumper
        pumpNextTarget()
    }

    /**
     * Chains the trigger step, which ends when the light starts downloading, with a 120 second
     * wait for the download to finish. On any error, retryWhen resubscribes the whole chain, which
     * sends the trigger command again.
     */
    internal fun httpOtaUpgrade(light: Light, downgrade: Boolean, firmwareVersion: ManifestFirmwareRelease): Completable {
        // The counter belongs to this one call and is shared by all its retries. Five retries mean
        // six attempts, and the sixth failure broadcasts StatusIncompleteDownload and errors the
        // chain.
        val maxRetryCount = 5
        var currentRetryCount = 0
        // The trigger step retries on its own as well, so one outer attempt can send the trigger
        // command up to six times.
        return triggerUpdateAndObserveServeWithRetry(light, downgrade, firmwareVersion)
                .doOnSubscribe { Log.w("triggerUpdateAndObserveServeWithRetry subscribed") }
                .andThen(observeDownloadFinish(light, firmwareVersion)
                        .timeout(120, TimeUnit.SECONDS))
                .retryWhen { upstream ->
                    upstream.flatMap { throwable ->
                        if (currentRetryCount < maxRetryCount) {
                            Log.w("httpOtaUpgrade retry $currentRetryCount $maxRetryCount")
                            currentRetryCount++
                            Flowable.just(Unit)
                        } else {
                            Log.w("httpOtaUpgrade retry failure out of retry count")
                            // Broadcast only once, when the retries are used up, just before the
                            // final error.
                            notifyStatus(light, StatusIncompleteDownload, firmwareVersion.host.version)
                            Flowable.error<Unit>(Exception())
                        }
                    }
                }
    }

    /**
     * Each attempt gives the light five seconds to start fetching. retry(5) resubscribes up to
     * five more times, re-sending the trigger. Only after the sixth failure is
     * StatusFailedDownload broadcast and the error passed on to httpOtaUpgrade's retry.
     */
    private fun triggerUpdateAndObserveServeWithRetry(light: Light,
                                                      downgrade: Boolean,
                                                      firmwareVersion: ManifestFirmwareRelease) : Completable {
        return triggerUpdateAndObserveServe(light, downgrade, firmwareVersion)
                .timeout(5L, TimeUnit.SECONDS)
                .retry(5)
                .doOnError { _ ->
                    notifyStatus(light, StatusFailedDownload, firmwareVersion.host.version)
                }
    }

    /**
     * Adapts the listener-based updater to a Completable: stage changes become status broadcasts,
     * and COMPLETE, UPDATED or STOPPED completes it. ERROR only broadcasts StatusUpdateError and
     * leaves the Completable open until a later stage ends it or it is disposed.
     */
    internal fun otaUpgrade(updater: LifxAndroidOTAUpdater, light: Light, firmwareVersion: ManifestFirmwareRelease) = Completable.create { subscriber ->
        val updaterId = if (updater is LifxAndroidOTAv2) "otav2" else "otav1"

        val listener = object : LifxAndroidOTAUpdater.LifxAndroidOTAListener {
            override fun onStageChanged(status: LifxAndroidOTAUpdater.Status?) {
                when (status?.stage) {
                    LifxAndroidOTAUpdater.Status.Stage.INACTIVE -> {
                        Log.w("onStageChanged INACTIVE")
                    }

                    LifxAndroidOTAUpdater.Status.Stage.DISCOVERING -> {
                        Log.w("onStageChanged DISCOVERING")
                        notifyStatus(light, StatusDiscoveringLight, firmwareVersion.host?.version, updaterId = updaterId)
                    }

                    LifxAndroidOTAUpdater.Status.Stage.UPLOADING -> {
                        Log.w("onStageChanged UPLOADING")
                        notifyStatus(light, StatusUploadingFirmware, firmwareVersion.host?.version, updaterId = updaterId)
                    }

                    LifxAndroidOTAUpdater.Status.Stage.COMPLETE -> {
                        Log.w("onStageChanged COMPLETE")
                        notifyStatus(light, StatusUpdateSuccessful, firmwareVersion.host?.version, updaterId = updaterId)
                        // Completable.create ignores later terminal calls, so COMPLETE followed by
                        // UPDATED completes once, while success is still broadcast for both.
                        subscriber.onComplete()
                    }

                    LifxAndroidOTAUpdater.Status.Stage.FINALIZING -> {
                        Log.w("onStageChanged FINALIZING")
                        notifyStatus(light, StatusFinalizing, firmwareVersion.host?.version, updaterId = updaterId)
                    }

                    LifxAndroidOTAUpdater.Status.Stage.REBOOTING -> {
                        Log.w("onStageChanged REBOOTING")
                        notifyStatus(light, StatusRebooting, firmwareVersion.host?.version, updaterId = updaterId)
                    }

                    LifxAndroidOTAUpdater.Status.Stage.UPDATED -> {
                        Log.w("onStageChanged UPDATED")
                        notifyStatus(light, StatusUpdateSuccessful,firmwareVersion.host?.version , updaterId = updaterId)
                        subscriber.onComplete()
                    }

                    LifxAndroidOTAUpdater.Status.Stage.ERROR -> {
                        Log.w("onStageChanged ERROR")
                        notifyStatus(light, StatusUpdateError, firmwareVersion.host?.version, updaterId = updaterId)
                    }

                    LifxAndroidOTAUpdater.Status.Stage.STOPPED -> {
                        Log.w("onStageChanged STOPPED")
                        // STOPPED completes without a broadcast, so the queue moves on with
                        // whatever status was sent last.
                        subscriber.onComplete()
                    }

                    else -> {}
                }
            }

            // Progress is only broadcast for the OTAv1 updater; OTAv2 reports stages only.
            override fun onProgressUpdate(status: LifxAndroidOTAUpdater.Status?) {
                status?.let {
                    if (updater is LifxAndroidOTAv1) {
                        notifyStatus(light, StatusUploadingFirmwareProgress, firmwareVersion.host?.version, progress = status.progress, updaterId = updaterId)
                    }
                }
            }
        }

        updater.addListener(listener)

        // In RxJava 2 this cancellable runs on dispose and also right after the emitter completes.
        // Every finished update therefore removes the listener, calls stopUpdate and invalidates
        // the light's version.
        subscriber.setCancellable {
            updater.removeListener(listener)
            updater.stopUpdate()

            light.invalidateVersion()
        }

        // Called last, so the listener and the cancellable are in place before the updater is
        // handed the light.
        updater.finalizeUpdate(listOf(light))
    }


    /**
     * Returns the manifest release together with a ready flag. For lights whose firmwareId equals
     * the LCM2 channel, no file preparation happens and ready is always true; for all others,
     * ready comes from FirmwareFileHelper. The release may be null in either branch. The work runs
     * inside Single.create, so it executes on the subscribing scheduler, which is io in
     * runOtaProcess.
     */
    internal fun prepareFirmwareForOta(light: Light) : Single<Pair<Boolean, ManifestFirmwareRelease?>> {
        return if (DeviceCapabilities.firmwareId(light.vendorId, light.productId, light.hostFirmwareVersion, light.wifiFirmwareVersion) == FirmwareChannels.INSTANCE.getLCM2()) {
            Single.create { emitter ->
                emitter.onSuccess(Pair<Boolean, ManifestFirmwareRelease?>(true, LatestFirmwareBuild.getFirmwareRelease(light.vendorId, light.productId, light.hostFirmwareVersion, light.wifiFirmwareVersion)))
            }
        } else {
            Single.create {
                emitter ->
                emitter.onSuccess(Pair<Boolean, ManifestFirmwareRelease?>(FirmwareFileHelper.prepareFirmwareForOta(this@LifxOTAService,
                        this.client, light.vendorId, light.productId, light.hostFirmwareVersion, light.wifiFirmwareVersion),
                        LatestFirmwareBuild.getFirmwareRelease(light.vendorId, light.productId, light.hostFirmwareVersion, light.wifiFirmwareVersion)))
            }
        }
    }

    /**
     * Sends the HTTP OTA trigger with the shared serverPort. It completes when the server reports
     * that a client started fetching, or fails when a serve ends unsuccessfully. The emitter's
     * cancellable removes the listener on completion, error, timeout or dispose.
     */
    private fun triggerUpdateAndObserveServe(light: Light, downgrade: Boolean, firmwareVersion: ManifestFirmwareRelease) = Completable.create {
        emitter ->
        TriggerHTTPOTACommand(light, downgrade, serverPort).execute()

        notifyStatus(light, StatusAskingToDownload, firmwareVersion.host?.version)

        val listener = object : OTAServerListener {
            override fun serveStarted(clientIP: String) {
                notifyStatus(light, StatusDownloadStarted, firmwareVersion.host?.version)

                emitter.onComplete()
            }

            // A successful finish is ignored here; observeDownloadFinish, subscribed after this
            // completes, waits for it.
            override fun serveFinished(status: Boolean) {
                if (!status) {
                    Log.w("Serve failed, triggering restart")
                    emitter.onError(IOException())
                }
            }
        }

        // listeners is shared by every pending stream, so each stream removes only its own
        // listener when it ends.
        httpServer.listeners.add(listener)

        emitter.setCancellable {
            httpServer.listeners.remove(listener)
        }
    }

    /**
     * Completes on the next successful serveFinished and fails with DownloadFailedException on an
     * unsuccessful one; serveStarted is ignored. The listener does not filter by client, so any
     * serve finishing on the shared server ends it.
     */
    private fun observeDownloadFinish(light: Light, release: ManifestFirmwareRelease) = Completable.create {
        emitter ->
        val listener = object : OTAServerListener {
            override fun serveStarted(clientIP: String) {
            }
            override fun serveFinished(status: Boolean) {
                Log.w("observeDownloadFinish ${status}")
                if (status) {
                    emitter.onComplete()
                } else {
                    emitter.onError(DownloadFailedException())
                }
            }
        }

        httpServer.listeners.add(listener)

        emitter.setCancellable {
            httpServer.listeners.remove(listener)
        }
    }

    /**
     * Polls once a second on the main thread, starting at once, until the light is reachable on
     * the LAN and reports a host build timestamp equal to the manifest's. It then broadcasts
     * success, restores the color and power captured before the update, and completes. If that has
     * not happened after 120 seconds, timeout errors the chain.
     */
    internal fun observeLightReappearing(light: Light, downgrade: Boolean, firmwareVersion: ManifestFirmwareRelease, color: HSBKColor, state: PowerState) : Completable {
        val completable = Completable.create {
            completeable ->
            val disposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Sent on every tick, so receivers see the waiting status about once a
                        // second.
                        notifyStatus(light, StatusWaitingForReboot, firmwareVersion.host.version)

                        if (!light.reachability.isReachableViaLAN()) {
                            //light is not reachable, wait for its (inevitable) return to be informed by the "light.firmwareversion in the next test
                            Log.w("testEntity : light (${light.name}) wasn't reachable on LAN")

                            light.invalidateVersion()
                        } else if (light.hostFirmwareVersion?.buildTimestamp == firmwareVersion.host.timestamp) {
                            //light has rebooted and is reporting the new build timestamp, so we are ok

                            notifyStatus(light, StatusUpdateSuccessful, firmwareVersion.host.version)

                            // Both commands are sent before completing, so color and power are
                            // restored before the queue moves to the next light.
                            UpdateColorCommand(light as LightTarget, color).execute()
                            UpdatePowerStateCommand(light as LightTarget, state).execute()

                            completeable.onComplete()


                        } else {
                            Log.w("Found firmware version : ${light.hostFirmwareVersion?.buildTimestamp} - looking for ${firmwareVersion.host.timestamp}")

                            //light is reachable but does not report the expected build yet, check again on the next tick
                            light.invalidateVersion()
                        }
                    }, {
                        // An error from the interval completes rather than fails, so the update
                        // counts as finished and no timeout status is broadcast.
                        completeable.onComplete()
                    })

            completeable.setCancellable {
                disposable.dispose()
            }
        }.timeout(120, TimeUnit.SECONDS).doOnError({
            // Runs when the timeout fires. A light that is still reachable is queued again through
            // queueTarget, which raises countPendingTargets, so it is retried after the targets
            // already waiting. An unreachable light is only reported. The error then reaches
            // runOtaProcess, which pumps the next target.
            if (light.reachability.isReachableViaLAN()) {
                //light is reachable but the update was not confirmed in time: queue it again
                notifyStatus(light, StatusFailedToReappearUpdated, firmwareVersion.host.version)
                queueTarget(light.id, downgrade)
            } else {
                notifyStatus(light, StatusFailedToReappear, firmwareVersion.host.version)
            }
        })

        return completable
    }

    /**
     * Each call must later be matched by one pump emission, because the counter decides whether
     * pumpNextTarget emits or completes the queue.
     */
    private fun queueTarget(target: LUID, downgrade : Boolean) {
        countPendingTargets++

        httpOtaQueue.onNext(Pair(target, downgrade))
    }

    /**
     * Builds and sends one OTA_STATUS_BROADCAST intent. The status always overwrites
     * currentStatus, while currentTarget and currentVersion change only when a light is passed.
     * The light, count, targets, progress and updater id extras are added only when non-null. The
     * name falls back to the id's displaySerial, and the model is vendorId_productId, for example
     * 1_27 for vendor 1 and product 27.
     */
    internal fun notifyStatus(currentTarget: Light?, currentStatus: Int, currentVersion : String?, count : Int? = null, targets : MutableList<String>? = null, progress : Float? = null, updaterId: String? = null) {
        Log.d("notifyStatus ${currentStatus}")

        this.currentStatus = currentStatus

        val notifyIntent = Intent(OTA_STATUS_BROADCAST)

        currentTarget?.let {
            this.currentTarget = it
            this.currentVersion = currentVersion

            notifyIntent.putExtra(OTA_STATUS_BROADCAST_EXTRA_NAME, it.name ?: it.id.displaySerial)
            notifyIntent.putExtra(OTA_STATUS_BROADCAST_EXTRA_MODEL, "${it.vendorId}_${it.productId}")
            notifyIntent.putExtra(OTA_STATUS_BROADCAST_EXTRA_ID, it.id.toString())
        }

        updaterId?.let {
            notifyIntent.putExtra(OTA_STATUS_BROADCAST_EXTRA_UPDATER_ID, it)
        }
        targets?.let {
            notifyIntent.putExtra(OTA_STATUS_BROADCAST_EXTRA_TARGETS, it.toTypedArray())
        }

        count?.let {
            notifyIntent.putExtra(OTA_STATUS_BROADCAST_EXTRA_COUNT, it)
        }

        // Status and version are always present, though the version may be null.
        notifyIntent.putExtra(OTA_STATUS_BROADCAST_EXTRA_STATUS, currentStatus)
        notifyIntent.putExtra(OTA_STATUS_BROADCAST_EXTRA_VERSION, currentVersion)

        progress?.let {
            notifyIntent.putExtra(OTA_STATUS_BROADCAST_EXTRA_PROGRESS, it)
        }
        sendBroadcast(notifyIntent)
    }

    /**
     * Called once to start the queue and once after each target ends. Example with two queued
     * targets: the counter goes from 2 to 1 on the first emission and to 0 after target one. After
     * target two it finds 0 and completes the pumper, which completes the zip and stops the
     * service.
     */
    internal fun pumpNextTarget() {
        if (pendingUpdates.isNotEmpty()) {
            pendingUpdates.removeAt(0)
        }

        if (countPendingTargets > 0) {
            countPendingTargets--

            httpOtaQueuePumper.onNext(true)
        } else {
            httpOtaQueuePumper.onComplete()
        }
    }
}
