/*
 * Drives setup of a fresh light as one RxJava Completable. It disables the service's client, joins
 * the light's own access point, turns off factory test mode, checks the firmware and serves new
 * firmware over HTTP when needed, sends the home network credentials, rejoins the home network and
 * then waits for the light to appear through the client. Each device-facing step is built with
 * Completable.create or Single.create and hands its receivers, transports, timers and server to
 * the emitter in a CompositeDisposable. Each also runs a whileConnectedToSsid watchdog alongside,
 * so leaving the light's network fails the step. Steps talk to the fixed deviceAddress and rewrite
 * target.lightId when a reply matches it. Only one run is kept in subscription, and each entry
 * point disposes the previous run before starting a new one.
 */
package com.qualeno.app.onboarding

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.preference.PreferenceManager

import com.qualeno.app.util.WifiConnectionReceiver
import com.qualeno.core.Client
import com.qualeno.core.IConfigureWifiBinder
import com.qualeno.core.entity.FirmwareChannels
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.command.TriggerHTTPOTACommand
import com.qualeno.core.extensions.retryMaxRetriesWithDelay
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.Wifi
import com.qualeno.core.transport.rx.ITransport
import com.qualeno.core.transport.rx.InsecureTcpTransport
import com.qualeno.core.transport.rx.TargetedMessage
import com.qualeno.core.transport.rx.TcpTransport
import com.qualeno.core.transport.rx.UdpTransport
import com.qualeno.core.transport.rx.UdpTransportFactory
import com.qualeno.core.util.Log
import com.qualeno.core.util.LogBuffer
import com.qualeno.lifx.R
import com.qualeno.lifx.onboarding.AccessPoint
import com.qualeno.lifx.onboarding.FreshDevice
import com.qualeno.lifx.onboarding.IWifiConnection
import com.qualeno.lifx.onboarding.WifiConnection
import com.qualeno.lifx.service.LifxService
import com.qualeno.lifx.service.ServiceBindInfo
import com.qualeno.lifx.util.NetworkEnforcer
import com.qualeno.ota.OTAHTTPServer
import com.qualeno.ota.OTAHTTPServerFactory
import com.qualeno.ota.OTAServerListener

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Action
import io.reactivex.functions.Cancellable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.net.ConnectException
import java.net.InetAddress
import java.util.Arrays
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.regex.Pattern

/**
 * Schedulers are constructor parameters with platform defaults, so callers can supply their own.
 * Most intervals, timeouts and retry delays below take computationScheduler explicitly.
 */
open class ReactiveOnboardingProcessor(val context: Context,
                                       val listener: OnboardingProcessorListener,
                                       private val wifiConnection: IWifiConnection = WifiConnection.instance,
                                       private val uiScheduler: Scheduler = AndroidSchedulers.mainThread(),
                                       private val ioScheduler: Scheduler = Schedulers.io(),
                                       private val computationScheduler: Scheduler = Schedulers.computation()) {

    /**
     * The single active run. configureAndStart, restart and retryLightDetection replace it after
     * disposing the old one, and cancel clears it.
     */
    private var subscription: Disposable? = null

    /**
     * Every message sent while joined to the light's SSID is targeted at this fixed device
     * address (setting DEVICE_ADDRESS_KEY, by default 172.16.0.1).
     */
    private val deviceHost: String = PreferenceManager.getDefaultSharedPreferences(context).getString(DEVICE_ADDRESS_KEY, null) ?: "172.16.0.1"
    /**
     * Resolved once at construction. A numeric address such as the default is parsed without a
     * lookup, while a host name stored in the setting would be resolved here by
     * InetAddress.getByName.
     */
    private val deviceAddress: InetAddress = InetAddress.getByName(deviceHost)

    /**
     * Delegates straight to configureAndStart; the only difference is the extra log line.
     */
    fun start(target: OnboardingTarget) {
        log("startWithConnectedWifi")
        configureAndStart(target)
    }

    fun configureAndStart(target: OnboardingTarget) {
        log("configureAndStart onboard ${target.lightSSID} (${target.lightId.displaySerial}) to ${target.wifiSSID}")
        // Disposing first stops the previous run's receivers, transports, intervals and OTA server
        // before the new run resets the same target flags and starts again.
        subscription?.dispose()
        subscription = onboardLight(target).subscribeOnboarding(target)
    }

    /**
     * Extension on Completable, so call sites read as
     * onboardLight(target).subscribeOnboarding(target). The six target flags are cleared
     * synchronously here, before subscribing, so flags left by a previous run cannot steer this
     * run's outcome callbacks.
     */
    fun Completable.subscribeOnboarding(target: OnboardingTarget): Disposable {
        target.isPaired = false
        target.isConnected = false
        target.isReady = false
        target.isLocked = false
        target.isEnabled = false
        target.isActive = false

        // observeOn moves both terminal callbacks onto uiScheduler, so listener methods and
        // removeNetwork run there rather than on the io or computation threads that the steps
        // finish on.
        return this.observeOn(uiScheduler)
                .subscribe(Action {
                    log("onboarding succeeded")
                    listener.onTargetFailed(target)
                    listener.onDisconnected()
                }, Consumer<Throwable> {
                    if (target.isConnected) {
                        listener.onTargetConnected(target)
                    } else if (target.isReady) {
                        listener.onTargetDetected(target)
                    } else if (target.isEnabled) {
                        listener.onTargetSaved(target)
                    } else if (target.isActive) {
                        listener.onCancelled()
                    } else {
                        wifiConnection.removeNetwork(context, target.lightSSID)
                        listener.onSucceeded()
                    }
                    log("onboarding failed")
                })
    }

    /**
     * Identical to configureAndStart apart from the log of target details: it disposes the current
     * run and starts onboardLight from its first step.
     */
    fun restart(target: OnboardingTarget) {
        log("restart")
        subscription?.dispose()

        subscription = onboardLight(target).subscribeOnboarding(target)

    }

    fun retryLightDetection(target: OnboardingTarget) {
        log("retryLightDetection")
        subscription?.dispose()
        // Skips every join and firmware step: only detection through the client and
        // RetryRegistrationFunction run, so nothing here joins or leaves any network.
        subscription = detectLightOnNetwork2(target).flatMapCompletable(RetryRegistrationFunction(target)).subscribeOn(ioScheduler).subscribeOnboarding(target)
    }

    /**
     * Nulling the field after dispose makes later dispose calls no-ops. A disposed subscription
     * delivers neither terminal callback, so cancelling notifies no listener.
     */
    fun cancel() {
        subscription?.dispose()
        subscription = null
    }

    /**
     * Steps run strictly in sequence because each andThen subscribes the next only after the
     * previous completes, and verifyFirmware's Boolean reaches updateFirmware as shouldUpdate
     * through flatMapCompletable. Everything above retryMaxRetriesWithDelay forms one upstream.
     * Any retry it performs therefore resubscribes from disableClient2 and repeats the whole join,
     * firmware and credentials sequence, not just the failing step. subscribeOn(ioScheduler) makes
     * the chain subscribe on the io scheduler.
     */
    fun onboardLight(target: OnboardingTarget): Completable
            = disableClient2()
            .andThen(connectToBulbSsid(target))
            .andThen(turnOffFactoryTestMode(target))
            .andThen(verifyFirmware(target))
            .flatMapCompletable(Function<Boolean, Completable> { updateFirmware(it, target) })
            .andThen(sendCredentialsToBulb(target))
            .andThen(connectToTargetNetwork(target))
            .retryMaxRetriesWithDelay(5, 2, TimeUnit.SECONDS)
            .andThen(Completable.create(MarkPairedOnSubscribe(target)))
            .andThen(detectLightOnNetwork2(target))
            .flatMapCompletable(RegisterLightFunction(target))
            .subscribeOn(ioScheduler)


    /**
     * Completes after the first service binding arrives. With a bound service, it flags the
     * service disabled and switches off its client's networking, which detectLightOnNetwork2 later
     * switches back on. With a null service it completes without changing anything.
     */
    fun disableClient2(): Completable
            = Completable.create { emitter ->
        log("disableClient()")
        // The binding subscription is handed to the emitter, so disposing the step also drops the
        // pending bind.
        emitter.setDisposable(bindLifxService2().firstOrError().map { serviceInfo ->
            val service = serviceInfo.value
            if (service != null) {
                log("DisableServiceBinding")
                service.isDisabled = true
                service.client?.setNetworkEnabled(false)
            }
            emitter.onComplete()
        }.subscribe())
    }

    fun connectToBulbSsid(target: OnboardingTarget): Completable {
        val ssid = target.lightSSID

        // Only the fixed bulb SSID literal gets a fixed passphrase; every other light SSID is
        // joined with a null password.
        val bulbPassword = if (ssid == "LIFX Bulb") {
            "lifx1234"
        } else {
            null
        }

        // Runs outside the returned Completable, so the stored configuration is removed as soon as
        // onboardLight assembles the chain, not when this step is subscribed. A retry of the chain
        // does not repeat it.
        FreshDevice(ssid, null).removeFromWifi(context)

        // Security 1 and forced false are passed unchanged to wifiConnection.connect. The status
        // resource is dispatched only if the phone is not already on this SSID.
        return bindClient2().flatMapCompletable { client ->
            connectToNetwork2(client, ssid, target.lighttBssid, bulbPassword, 1, false, R.string.onboard_connecting_socket)
                    .retryMaxRetriesWithDelay(5, 2, TimeUnit.SECONDS, computationScheduler) { e ->
                        // a timeout is only retried while the wifi link is being verified as poor
                        if (e is TimeoutException && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val network = NetworkEnforcer.getWifiNetwork(manager)
                            if (network != null) {
                                val networkInfo = manager.getNetworkInfo(network)
                                if (networkInfo != null) {
                                    return@retryMaxRetriesWithDelay networkInfo.detailedState == NetworkInfo.DetailedState.VERIFYING_POOR_LINK
                                }
                            }
                        }
                        // Every other error gives false here, including any timeout below
                        // LOLLIPOP_MR1 or when no wifi Network or NetworkInfo is found.
                        false
                    }
                    .doOnError(Consumer { target.isLocked = true })
        }
    }

    /**
     * Open, so a subclass can supply the binder another way. By default it maps the first service
     * binding through BindClientMapper.
     */
    open fun bindClient2(): Single<IConfigureWifiBinder>
            = bindLifxService2().firstOrError().map({ serviceInfo ->
        serviceInfo as ServiceBindInfo<LifxService>
        BindClientMapper.apply(serviceInfo)
    })

    /**
     * Completes at once when getCurrentSsid already reports ssid. Otherwise it completes or fails
     * on a callback from either the broadcast receiver or wifiConnection.connect. The 5 second
     * timeout covers the whole attempt and surfaces as TimeoutException, which is what the retry
     * predicate in connectToBulbSsid inspects.
     */
    private fun connectToNetwork2(client: IConfigureWifiBinder?, ssid: String, bssid: String?,
                                  password: String?, security: Int, forced: Boolean, statusRes: Int): Completable {
        return Completable.create { emitter ->
            log("connectToNetwork $ssid")

            // When a binder is given, completion waits for forceOnNetwork so the binder is bound
            // to wifi first. forceOnNetwork cannot fail, so this branch does not error.
            if (ssid == getCurrentSsid(context)) {
                log("connectToNetwork $ssid already connected")
                val action = Action { emitter.onComplete() }
                if (client != null) {
                    forceOnNetwork(client).subscribe(action)
                } else {
                    action.run()
                }
            } else {
                val receiver = WifiConnectionReceiver(object : WifiConnection.OnWifiConnectedListener {
                    override fun isAlreadyConnected(connectionInfo: WifiInfo?, specifier: String?): Boolean {
                        // The quote-stripped specifier and the getCurrentSsid comparison handle
                        // Android reporting SSIDs wrapped in double quotes. A match completes the
                        // step; any other SSID fails it with ConnectionDisconnectedException.
                        if (connectionInfo?.ssid == ssid || specifier?.replace("\"", "") == ssid || ssid == getCurrentSsid(context)) {
                            log("connectToNetwork $ssid onWifiConnected")
                            val action = Action { emitter.onComplete() }
                            if (client != null) {
                                forceOnNetwork(client).subscribe(action)
                            } else {
                                action.run()
                            }
                            return true
                        }
                        emitter.onError(ConnectionDisconnectedException())
                        return false
                    }

                    override fun onConnectFailed() {
                        log("connectToNetwork $ssid onWifiConnectionFailed")
                        emitter.onError(ConnectionFailedException())
                    }

                    override fun onConnected() {
                        log("connectToNetwork $ssid onWifiDisconnected current: ${getCurrentSsid(context)}")
                        // Fails only when the phone reports a different, non-null SSID. A null
                        // reading, which getCurrentSsid returns for supplicant states other than
                        // COMPLETED or SCANNING, is tolerated here.
                        if (ssid != getCurrentSsid(context) && getCurrentSsid(context) != null) {
                            emitter.onError(ConnectionDisconnectedException())
                        }
                    }
                })
                // The receiver is registered before the join is requested so that broadcasts from
                // the join reach it. setCancellable unregisters it on completion, error, timeout
                // or disposal.
                receiver.register(context)
                emitter.setCancellable(Cancellable { receiver.unregister() })

                dispatchStatus(listener, statusRes)

                wifiConnection.connect(context, bssid, ssid, password, security, forced, object : WifiConnection.OnWifiConnectedListener {
                    override fun isAlreadyConnected(connectionInfo: WifiInfo?, specifier: String?): Boolean {
                        log("connectToNetwork $ssid onWifiConnected from WifiConnection.connect")
                        emitter.onComplete()
                        return true
                    }

                    override fun onConnectFailed() {
                        log("connectToNetwork $ssid onWifiConnectionFailed from WifiConnection.connect")
                        emitter.onError(ConnectionFailedException())
                    }

                    override fun onConnected() {
                        log("connectToNetwork $ssid onWifiDisconnected current: ${getCurrentSsid(context)} from WifiConnection.connect")
                        // Unlike the receiver's check above, a null current SSID also fails here.
                        if (ssid != getCurrentSsid(context)) {
                            emitter.onError(ConnectionDisconnectedException())
                        }
                    }
                })
            }
        }.timeout(5, TimeUnit.SECONDS, computationScheduler)
    }

    /**
     * On LOLLIPOP and later, it binds the given binder to the wifi Network once NetworkEnforcer
     * reports one; older releases complete at once. The 2 second timeout plus onErrorComplete
     * means a missing callback or any error still completes, so callers never see a failure from
     * this step.
     */
    private fun forceOnNetwork(client: IConfigureWifiBinder): Completable {
        return Completable.create { emitter ->
            if (!emitter.isDisposed()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    NetworkEnforcer.requestWifiNetwork(context) { network ->
                        if (!emitter.isDisposed()) {
                            log("forceOnNetwork binding wifi")
                            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            NetworkEnforcer.getWifiNetworkAndBind(manager, client)
                            emitter.onComplete()
                        }
                    }
                } else {
                    emitter.onComplete()
                }
            }
        }.timeout(2, TimeUnit.SECONDS).onErrorComplete()
    }

    /**
     * The transport parameters accept supplied transports. When they are null, two are created
     * from transportFactory, one with argument 0 and one with 56700, and the incoming streams of
     * both are watched.
     */
    fun turnOffFactoryTestMode(target: OnboardingTarget,
                               transportFactory: UdpTransportFactory = UdpTransport,
                               transport: ITransport? = null,
                               secondTransport: ITransport? = null) = Completable.create({ emitter ->

        if (target.lightSSID == "LIFX Bulb") {
            // The fixed bulb SSID literal skips this step entirely.
            emitter.onComplete()
        } else {
            val messageTransport = transport ?: transportFactory.create(0, false)
            val replyTransport = secondTransport ?: transportFactory.create(56700, false)

            val disposable = CompositeDisposable()
            emitter.setDisposable(disposable)

            log("turnOffFactoryTestMode")

            // Watchdog: it never completes while the phone is on the SSID, so only its error
            // matters, and that error fails the step.
            disposable.add(whileConnectedToSsid(target.lightSSID)
                    .subscribe(Action {
                        // NOP
                    }, Consumer { e ->
                        log("turnOffFactoryTestMode disconnected from ${target.lightSSID}")
                        emitter.onError(e)
                    }))

            disposable.add(messageTransport.messages.retryMaxRetriesWithDelay(5, 2, TimeUnit.SECONDS, computationScheduler)
                    .mergeWith(replyTransport.messages.retryMaxRetriesWithDelay(5, 2, TimeUnit.SECONDS, computationScheduler))
                    .subscribeOn(ioScheduler)
                    .subscribe(Consumer { message ->
                        val header = message.message.header

                        // A reply whose header target equals the current lightId replaces
                        // target.lightId with the message's destination, and later steps address
                        // that value.
                        if (Arrays.equals(header.target, target.lightId.target)) {
                            target.lightId = message.message.destination
                        }
                    }, Consumer { throwable ->
                        log("turnOffFactoryTestMode transport failed $throwable")
                        emitter.onError(throwable)
                    }))

            var sent = 0

            // Ticks every second starting immediately, but only ticks while messageTransport is
            // connected send and count. With a transport connected from the start, messages go out
            // at 0, 1, 2, 3 and 4 seconds and the tick at 5 seconds completes the step. There is
            // no separate timeout, so a transport that never connects keeps this step waiting.
            disposable.add(Observable.interval(0L, 1000, TimeUnit.MILLISECONDS, computationScheduler).subscribe {
                if (sent == 5) {
                    log("turnOffFactoryTestMode sent 5 times")
                    // Completing disposes the CompositeDisposable given to the emitter, which
                    // stops the interval, the watchdog and both transport subscriptions.
                    emitter.onComplete()
                } else if (messageTransport.isConnected) {
                    // send turnOffFactoryTestMode
                    log("turnOffFactoryTestMode sending message")
                    val message = Device.DisableFactoryTestModeMessage(Device.DisableFactoryTestMode()).setHeader(null)
                    messageTransport.sendMessage(TargetedMessage(message, deviceAddress))
                    sent++
                }
            })
        }
    })

    /**
     * Emits true when the light reports a build at or below baseTime, and onboardLight passes that
     * to updateFirmware as shouldUpdate. SSIDs failing the pattern check skip the query and yield
     * false, so no firmware update happens for them.
     */
    fun verifyFirmware(target: OnboardingTarget, transportFactory: UdpTransportFactory = UdpTransport, transport: ITransport? = null,
                       secondTransport: ITransport? = null): Single<Boolean> {
        if (!isLifxBulbSsid(target.lightSSID)) {
            return Single.just(false).doOnSuccess(Consumer { log("verifyFirmware skipping for ${target.lightSSID}") })
        }

        return Single.create({ emitter ->
            val messageTransport = transport ?: transportFactory.create(0, false)
            val replyTransport = secondTransport ?: transportFactory.create(56700, false)

            val disposable = CompositeDisposable()
            emitter.setDisposable(disposable)

            log("verifyFirmware")
            dispatchStatus(listener, R.string.onboard_test_firmware)

            disposable.add(whileConnectedToSsid(target.lightSSID)
                    .subscribe(Action {
                        // NOP
                    }, Consumer { e ->
                        log("verifyFirmware disconnected from ${target.lightSSID}")
                        emitter.onError(e)
                    }))

            disposable.add(messageTransport.messages.retryMaxRetriesWithDelay(5, 2, TimeUnit.SECONDS)
                    .mergeWith(replyTransport.messages.retryMaxRetriesWithDelay(5, 2, TimeUnit.SECONDS))
                    .subscribeOn(ioScheduler)
                    .subscribe(Consumer { message ->
                        val header = message.message.header

                        // Same lightId rewrite as in turnOffFactoryTestMode.
                        if (Arrays.equals(header.target, target.lightId.target)) {
                            target.lightId = message.message.destination
                        }

                        // someone responded to the getHostFirmware message
                        if (message.message is Device.StateHostFirmwareMessage) {
                            log("received firmware state from ${message.message.destination} ${target.lightSSID}")
                            val header = message.message.header
                            if (Arrays.equals(header.target, target.lightId.target)) {
                                val firmwareMessage = message.message as Device.StateHostFirmwareMessage
                                val firmware = firmwareMessage.payload
                                // Example: a build equal to baseTime gives true, so an update
                                // runs; a build of baseTime + 1 gives false.
                                emitter.onSuccess(firmware.build <= baseTime)
                            }
                        }
                    }, Consumer { throwable ->
                        log("verifyFirmware transport failed")
                        emitter.onError(throwable)
                    }))

            // Broadcasts GetHostFirmware every second from subscription while the transport is
            // connected. With the 7 second timeout below, this allows about seven requests before
            // TimeoutException ends the step.
            disposable.add(Observable.interval(0, 1, TimeUnit.SECONDS).subscribe {
                if (messageTransport.isConnected) {
                    // send getHostFirmware
                    log("verifyFirmware sending GetHostFirmwareMessage")
                    val message = Device.GetHostFirmwareMessage(Device.GetHostFirmware()).setHeader(LUID.BROADCAST)

                    messageTransport.sendMessage(TargetedMessage(message, deviceAddress))
                } else {
                    log("verifyFirmware skipping GetHostFirmwareMessage transport not connected")
                }
            })
        }).timeout(7, TimeUnit.SECONDS, computationScheduler)
    }

    /**
     * Never completes. It errors at once with ConnectionFailedException if the phone is not on
     * ssid when subscribed; otherwise it stays silent until a wifi change moves the phone off
     * ssid. The firmware, factory-mode and credential steps subscribe to it alongside their work.
     */
    fun whileConnectedToSsid(ssid: String) = Completable.create { emitter ->

        if (ssid != getCurrentSsid(context)) {
            log("whileConnectedToSSID starting with unexcepted network ${getCurrentSsid(context)}")
            emitter.onError(ConnectionFailedException())
        } else {
            val receiver = WifiConnectionReceiver(object : WifiConnection.OnWifiConnectedListener {
                override fun isAlreadyConnected(connectionInfo: WifiInfo?, specifier: String?): Boolean {
                    if (connectionInfo?.ssid == ssid || specifier?.replace("\"", "") == ssid || ssid == getCurrentSsid(context)) {
                        return true
                    }
                    log("whileConnectedToSSID onWifiConnected fails with ${connectionInfo?.ssid} $specifier ${getCurrentSsid(context)}")
                    emitter.onError(ConnectionDisconnectedException())
                    return false
                }

                override fun onConnectFailed() {
                    log("whileConnectedToSSID onWifiConnectionFailed")
                    emitter.onError(ConnectionFailedException())
                }

                override fun onConnected() {
                    if (ssid != getCurrentSsid(context)) {
                        log("whileConnectedToSSID onWifiDisconnected ${getCurrentSsid(context)}")
                        emitter.onError(ConnectionDisconnectedException())
                    }
                }
            })

            // Setting the cancellable ties the receiver's lifetime to the subscription, so
            // disposing the calling step's CompositeDisposable unregisters it.
            emitter.setCancellable(Cancellable { receiver.unregister() })
            receiver.register(context)
        }
    }

    /**
     * Reads the current wifi SSID from WifiManager and strips every double quote, so results
     * compare directly with plain SSIDs such as target.lightSSID. Any supplicant state other than
     * COMPLETED or SCANNING returns null.
     */
    fun getCurrentSsid(context: Context): String? {
        val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = manager.connectionInfo

        if (info.supplicantState == SupplicantState.COMPLETED || info.supplicantState == SupplicantState.SCANNING) {
            val ssid = info.ssid
            return ssid.replace("\"", "")
        } else {
            log("Context.currentConnectedNetwork suuplicantState ${info.supplicantState} ${info.ssid}")
        }
        return null
    }

    /**
     * Whole-string match: the fixed four-letter prefix, an optional plus, an underscore, A19 or
     * BR30, an underscore, then one or more lowercase letters or digits. An uppercase character in
     * the last part, or any trailing text, makes it fail.
     */
    fun isLifxBulbSsid(ssid: String) = Pattern.compile("LIFX\\+?_(A19|BR30)_[a-z0-9]+").matcher(ssid).matches()

    /**
     * With shouldUpdate false it completes immediately. Otherwise it serves firmware through an
     * OTA HTTP server created with 9000, the same value sent in the download command. It then
     * drives the light in two phases on a 2 second tick: first it asks the light to download until
     * serving starts; after a successful serve, it polls GetHostFirmware until a build above
     * baseTime is reported.
     */
    fun updateFirmware(shouldUpdate: Boolean,
                       target: OnboardingTarget,
                       transportFactory: UdpTransportFactory = UdpTransport,
                       transport: ITransport? = null,
                       serverFactory: OTAHTTPServerFactory = OTAHTTPServer): Completable {
        if (!shouldUpdate) {
            return Completable.complete().doOnSubscribe(Consumer { log("updateFirmware skipping") })
        }

        return Completable.create { emitter ->
            log("updateFirmware update")
            dispatchStatus(listener, R.string.onboard_updating_firmware)

            // Shared by the server callbacks and the tick. The two flags select the phase, down
            // and connected count ticks within each phase, and retry counts failed serves.
            var hasCompletedFirmwareDownload = false
            var hasStartedFirmwareUpdate = false
            var down = 0
            var connected = 0
            var retry = 0

            val disposable = CompositeDisposable()
            emitter.setDisposable(disposable)
            // Stays true until a newer build is reported. If this step fails first, it remains set
            // for subscribeOnboarding's error handler to read.
            target.isActive = true

            val server = serverFactory.create(context, 9000, object : OTAServerListener {
                override fun serveStarted(clientIP: String) {
                    log("updateFirmware served firmware")
                    hasStartedFirmwareUpdate = true
                }

                override fun serveFinished(success: Boolean) {
                    log("updateFirmware has finished served firmware with status $success")
                    if (!success) {
                        // A failed serve resets both phase flags and both tick counters, so the
                        // light is asked to download again with fresh 40 and 60 second budgets.
                        // retry runs from 0 to 9, allowing ten restarts before the eleventh
                        // failure ends the step with RepeatedIncompleteDownloadException.
                        if (retry < 10) {
                            log("updateFirmware serve finished failure retrying $retry")
                            hasStartedFirmwareUpdate = false
                            hasCompletedFirmwareDownload = false
                            down = 0
                            connected = 0
                            retry++
                        } else {
                            log("updateFirmware serve finished failure reached max retry")
                            emitter.onError(RepeatedIncompleteDownloadException())
                        }
                    } else {
                        log("updateFirmware serve finished successfully")
                        hasCompletedFirmwareDownload = true
                    }
                }
            })

            server.start()

            // Stopping the server is registered as a disposable, so completion, error and
            // cancellation all stop it.
            disposable.add(Disposables.fromAction(Action { server.stop() }))

            disposable.add(whileConnectedToSsid(target.lightSSID)
                    .subscribe(Action {
                        // NOP
                    }, Consumer { e ->
                        if (!emitter.isDisposed()) {
                            // Both branches fail the step with the watchdog's error; they differ
                            // only in the log text.
                            if (hasCompletedFirmwareDownload) {
                                log("updateFirmware disconnected from network treating as failure " +
                                        "to reonnect/recheck despite hasCompletedFirmwareDownload == true")
                                emitter.onError(e)
                            } else {
                                log("updateFirmware disconnected from network failure as hasCompletedFirmwareDownload == false")
                                emitter.onError(e)
                            }
                        }
                    }))

            val messageTransport = transport ?: transportFactory.create(0, false)

            disposable.add(messageTransport.messages.retryMaxRetriesWithDelay(10, 2, TimeUnit.SECONDS, computationScheduler)
                    .subscribeOn(ioScheduler)
                    .subscribe(Consumer { message ->
                        val header = message.message.header

                        if (Arrays.equals(header.target, target.lightId.target)) {
                            target.lightId = message.message.destination
                        }

                        // someone responded to the getHostFirmware message
                        val payload = message.message.payload
                        // Any StateHostFirmware payload newer than baseTime completes the step,
                        // whichever phase is current.
                        if (payload is Device.StateHostFirmware) {
                            if (payload.build > baseTime) {
                                dispatchStatus(listener, R.string.onboard_firmware_updated)
                                log("updateFirmware finishing with updated firmware")
                                listener.onError("Updated firmware")
                                // Cleared before completing, so subscribeOnboarding's error
                                // handler no longer sees an active update if a later step fails.
                                target.isActive = false
                                emitter.onComplete()
                            }
                        }
                    }, Consumer { throwable ->
                        log("updateFirmware transport error")
                        emitter.onError(throwable)
                    }))

            val firmwareFile = OnboardingUtil.firmwareFileForSsid(target.lightSSID)

            // First tick at 2 seconds, then every 2. While serving has started but not finished,
            // neither branch runs, so no request is sent and neither counter grows. That phase
            // ends only through serveFinished, the watchdog or a transport error.
            disposable.add(Observable.interval(2, 2, TimeUnit.SECONDS, computationScheduler).subscribe {
                if (messageTransport.isConnected) {
                    if (!hasStartedFirmwareUpdate) {
                        // send download firmware command
                        log("updateFirmware ask for download")
                        // The download path is the channel prefix from FirmwareChannels, a slash,
                        // and the file OnboardingUtil picks for this SSID.
                        val message = TriggerHTTPOTACommand.createFirmwareDownloadMessage(9000,
                                FirmwareChannels.INSTANCE.getLCM2() + "/" + firmwareFile).setHeader(null)
                        messageTransport.sendMessage(TargetedMessage(message, deviceAddress))

                        down++
                        if (down >= 20) {
                            // 40 seconds
                            emitter.onError(TimeoutException())
                        }
                    } else if (hasCompletedFirmwareDownload) {
                        // 20 * 3 / 2 is the integer 30, so the polling phase allows 30 ticks of 2
                        // seconds, which is 60 seconds.
                        log("updateFirmware updating firmware version $connected ${20 * 3 / 2}")
                        connected++
                        val message = Device.GetHostFirmwareMessage(Device.GetHostFirmware()).setHeader(LUID.BROADCAST)
                        messageTransport.sendMessage(TargetedMessage(message, deviceAddress))

                        if (connected >= 20 * 3 / 2) {
                            // 60 seconds
                            emitter.onError(TimeoutException())
                        }
                    }
                } else {
                    // Ticks while disconnected advance neither counter, so both budgets start only
                    // once the transport connects.
                    Log.w("updateFirmware transport not connected yet")
                }
            })
        }
    }

    /**
     * A supplied transport replaces whichever transport would be built. Completes after five
     * credentials messages and five reboots, or earlier when the connection drops after at least
     * one credentials message.
     */
    fun sendCredentialsToBulb(target: OnboardingTarget, transport: ITransport? = null): Completable {
        val completable = Completable.create({ emitter ->
            log("sendCredentialsToBulb")
            dispatchStatus(listener, R.string.onboard_send_wifi)

            // Declared inside the create block, so each retry resubscription starts with fresh
            // counters and, unless one was supplied, a new transport.
            var sent = 0
            val ssid = target.lightSSID

            // Devices that FreshDevice flags through its bulb check get InsecureTcpTransport. All
            // others get TcpTransport with the loaded certificates and client key managers.
            // listOfNotNull drops any certificate that failed to load, so the array may hold two,
            // one or none.
            val transport = if (FreshDevice(ssid, null).isLifxBulb) {
                log("sendCredentialsToBulb insecure transport")
                transport ?: InsecureTcpTransport(deviceHost, 56700, 1500)
            } else {
                log("sendCredentialsToBulb secure transport")
                val certificates = listOfNotNull(OnboardingUtil.loadCertificate(context, com.qualeno.ota.R.raw.cert_lcm), OnboardingUtil.loadCertificate(context, com.qualeno.ota.R.raw.cert_lmb))
                transport ?: TcpTransport(deviceHost, 56700, certificates.toTypedArray(), OnboardingUtil.createKeyManagers(context), null, 1500)
            }

            val disposable = CompositeDisposable()
            emitter.setDisposable(disposable)

            disposable.add(whileConnectedToSsid(ssid)
                    .subscribe(Action {
                        // NOP
                    }, Consumer { e ->
                        if (!emitter.isDisposed()) {
                            // Once at least one credentials message has gone out, losing the
                            // light's network counts as success; before that it is a failure. The
                            // transport error handler below applies the same rule.
                            if (sent == 0) {
                                log("sendCredentialsToBulb disconnected from network failure no onboarding message sent yet")
                                emitter.onError(e)
                            } else {
                                log("sendCredentialsToBulb disconnected from network treating as success after onboarding message sent")
                                emitter.onComplete()
                            }
                        }
                    }))

            disposable.add(transport.messages
                    .subscribeOn(ioScheduler)
                    .subscribe(Consumer { message ->
                        val header = message.message.header

                        if (Arrays.equals(header.target, target.lightId.target)) {
                            target.lightId = message.message.destination
                        }

                        if (message.message is Wifi.StateAccessPointMessage) {
                            val accessPoint = message.message.payload as Wifi.StateAccessPoint
                            if (accessPoint.`interface` == Wifi.Interface.STATION) {
                                listener.onError("Got onboarding response")
                                log("sendCredentialsToBulb received response for onboarding message $sent")
                            }
                        }
                    }, Consumer { throwable ->
                        if (!emitter.isDisposed()) {
                            if (sent == 0) {
                                log("sendCredentialsToBulb disconnected from transport failure no onboarding message sent yet")
                                emitter.onError(throwable)
                            } else {
                                log("sendCredentialsToBulb disconnected from transport treating as success as onboarding message was sent")
                                emitter.onComplete()
                            }
                        }
                    }))

            var reboot = 0
            // Built once per attempt from the target's home SSID, security and password, and
            // resent unchanged on every credentials tick.
            val message = AccessPoint(target.wifiSSID, target.wifiSecurity).toMessage(target.password).setHeader(null)

            // Timing with a connected transport: credentials go out at 2, 4, 6, 8 and 10 seconds,
            // reboots go out at 12 through 20 seconds, and the fifth reboot at 20 seconds
            // completes the step, inside the 30 second timeout.
            disposable.add(Observable.interval(2, 2, TimeUnit.SECONDS, computationScheduler).subscribe {
                if (transport.isConnected) {
                    if (sent == 5) {
                        reboot++
                        // send reboot after 5 onboarding messages
                        log("sendCredentialsToBulb sending reboot message")
                        val rebootMessage = Device.SetRebootMessage(Device.SetReboot())
                        // Unlike the credentials message, the reboot is addressed to the current
                        // lightId, which earlier replies may have rewritten.
                        rebootMessage.setHeader(target.lightId)
                        transport.sendMessage(TargetedMessage(rebootMessage, deviceAddress))

                        // sending reboot 5 times is treated as success
                        if (reboot == 5) {
                            emitter.onComplete()
                        }
                    } else {
                        // send onboarding message
                        sent++
                        log("sendCredentialsToBulb sending onboarding message $sent")
                        transport.sendMessage(TargetedMessage(message, deviceAddress))
                    }
                } else {
                    log("sendCredentialsToBulb send onboarding message transport not connected yet")
                }
            })
        })

        // The timeout sits before retryWhen, so each attempt gets its own 30 seconds and a
        // TimeoutException passes straight through without a retry. A ConnectException retries
        // after 2 seconds, at most five times; retries lives in the handler, which runs once per
        // subscription, so it counts across attempts. Any other error ends the step.
        return completable
                .subscribeOn(ioScheduler)
                .timeout(30, TimeUnit.SECONDS, computationScheduler)
                .retryWhen {
                    var retries = 0
                    it.flatMap { throwable ->
                        if (throwable is TimeoutException) {
                            log("sendCredentialsToBulb TimeOutException")
                            Flowable.error(throwable)
                        } else if (throwable is ConnectException && retries < 5) {
                            retries++
                            log("sendCredentialsToBulb retrying after error ")
                            Flowable.timer(2, TimeUnit.SECONDS)
                        } else {
                            log("sendCredentialsToBulb error $throwable")
                            Flowable.error(throwable)
                        }
                    }
                }
    }

    /**
     * Joins the home network without a binder, so forceOnNetwork is not used. A missing SSID or
     * security fails at once with IllegalArgumentException.
     */
    fun connectToTargetNetwork(target: OnboardingTarget): Completable {
        val wifiSSID = target.wifiSSID
        val encryption = target.wifiSecurity
        if (wifiSSID != null && encryption != null) {
            return connectToNetwork2(null, wifiSSID, null, target.password, encryption.toInteger(), false, R.string.onboard_connect_wifi_reconnecting)
                    .retryMaxRetriesWithDelay(5, 2, TimeUnit.SECONDS)
                    .doOnSubscribe(ConnectToTargetNetworkConsumer(wifiSSID, this, target))
        } else {
            return Completable.error(IllegalArgumentException())
        }
    }

    /**
     * Re-enables and reconnects the service's client, reversing disableClient2, then waits for the
     * light to become reachable over LAN. It emits the light with its client, or fails with
     * IllegalStateException when no client is bound, and passes every error to
     * HandleDetectionError.
     */
    fun detectLightOnNetwork2(target: OnboardingTarget): Single<Pair<Light, Client>>
            = bindLifxService2().firstOrError()
            .flatMap(Function {
                dispatchStatus(listener, R.string.onboarding_looking_for_light)

                val client = it.value?.client

                if (client != null) {
                    log("detectLightOnNetwork reconnecting client")
                    client.setNetworkEnabled(true)
                    client.reconnect()

                    if (target.lightId != LUID.NULL) {
                        Single.create<Pair<Light, Client>> { emitter ->
                            emitter.setDisposable(Observable.interval(2, TimeUnit.SECONDS, computationScheduler).subscribe {
                                val light = client.getLight(target.lightId)
                                if (light != null && light.reachability.isReachableViaLAN) {
                                    // The fixed bulb SSID literal ends in
                                    // UndetectableLightException even when the light is reachable,
                                    // and gets a 20 second window instead of 120.
                                    if (target.lightSSID != "LIFX Bulb") {
                                        log("detectLightOnNetwork found device")
                                        dispatchStatus(listener, R.string.onboard_found_light_on_network)
                                        listener.onError("Found light on network")
                                        emitter.onSuccess(Pair(light, client))
                                    } else {
                                        emitter.onError(UndetectableLightException())
                                    }
                                }
                            })
                        }.timeout(if (target.lightSSID != "LIFX Bulb") {
                            120
                        } else {
                            20
                        }, TimeUnit.SECONDS, computationScheduler)
                    } else {
                        // Without a known lightId there is nothing to poll, so after 20 seconds
                        // FallbackToUndetectable decides the result.
                        log("detectLightOnNetwork waiting 20 seconds to notify user of 1.1 device which is unclaimable")
                        Single.timer(20, TimeUnit.SECONDS, computationScheduler).flatMap(FallbackToUndetectable)
                    }
                } else {
                    log("detectLightOnNetwork failing client cannot be obtained")
                    Single.error(IllegalStateException())
                }

            })
            .doOnError(HandleDetectionError(target))

    /**
     * Open, so a subclass can replace service binding. Callers take only the first emission,
     * through firstOrError.
     */
    open fun bindLifxService2(): Observable<ServiceBindInfo<LifxService>> =
            Observable.create(BindLifxServiceObservable(context, false))

    /**
     * Every message goes to LogBuffer at warning level with the fixed "ROP: " tag.
     */
    fun log(message: String) {
        LogBuffer.w("ROP: ", message)
    }

    companion object {
        /**
         * Firmware build threshold: verifyFirmware asks for an update when a build is at or below
         * it, and updateFirmware finishes once a build above it is reported.
         */
        val baseTime = 1475710088000000000L

        /** Setting (default preferences) for the address of a fresh light's access point. */
        const val DEVICE_ADDRESS_KEY = "device_access_point_address"
    }

    /**
     * Fire-and-forget: the returned Disposable is dropped, and observeOn delivers the id to
     * DispatchStatusConsumer later on uiScheduler. The calling step keeps running before the
     * listener sees the status.
     */
    fun dispatchStatus(listener: OnboardingProcessorListener, progress: Int) {
        Observable.just(progress)
                .observeOn(uiScheduler)
                .subscribe(DispatchStatusConsumer(listener))
    }
}
