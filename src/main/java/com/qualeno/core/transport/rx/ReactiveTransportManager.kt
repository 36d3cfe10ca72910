/*
 * Turns LAN (UDP), cloud (TCP), cached cloud state and custom transports into one stream of
 * SourcedMessage and turns that stream into devices in DeviceStorage. refreshTransports merges
 * whichever sources the LAN, cloud and network flags allow and pushes the merge into
 * activeTransportSubscriber, so messages switches to it. reconnect subscribes to messages, groups
 * it by source serial so that each new serial becomes a device, and starts periodic discovery
 * broadcasts. startDiscovery must set the scheduler first, because the device pipeline, the cloud
 * fetch and the LAN timer run on it. Cloud device lists are converted into synthetic state
 * messages by applyCloudDeviceState, so cloud devices pass through the same path as LAN replies.
 */
package com.qualeno.core.transport.rx

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qualeno.core.cloud.CloudDeviceInfo
import com.qualeno.core.cloud.ICloudServices
import com.qualeno.core.entity.AggregateListener
import com.qualeno.core.entity.DeviceStorage
import com.qualeno.core.entity.EntityFacade
import com.qualeno.core.entity.FirmwareVersion
import com.qualeno.core.entity.IDeviceStorage
import com.qualeno.core.entity.IGroupManager
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.MessageHandler
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.sim.SimLight
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.LightDevice
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.MultiZone
import com.qualeno.core.structle.Protocol
import com.qualeno.core.tags.UserTags
import com.qualeno.core.transport.BrokerConnectionInfo
import com.qualeno.core.transport.ITransportManager
import com.qualeno.core.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The factory and I/O scheduler default to the real ones and can be swapped in the constructor;
 * every transport and timer below is built through them.
 */
class ReactiveTransportManager(aggregateListener: AggregateListener,
                                        val cloudServices: ICloudServices,
                                        private val transportFactory: ITransportFactory = TransportFactory(),
                                        private val ioScheduler: Scheduler = Schedulers.io()) : ITransportManager {

    /**
     * Set only while messages is subscribed; until then, refreshTransports pushes nothing because
     * of the safe call.
     */
    private var activeTransportSubscriber: FlowableEmitter<in Flowable<SourcedMessage>>? = null

    /**
     * These three flags decide which sources refreshTransports merges; each setter refreshes only
     * when its flag actually changes.
     */
    private var isLanEnabled: Boolean = false
    private var isCloudEnabled: Boolean = false
    private var isNetworkEnabled: Boolean = false
    /**
     * Guards reconnect and disconnect so that subscriptions are neither doubled nor cleared twice.
     */
    var isConnected: Boolean = false
    /**
     * Assigned only in startDiscovery; reading it earlier, as reconnect, cloudDevices and
     * lanDiscoveryInterval do, throws for an uninitialized lateinit.
     */
    private lateinit var scheduler: Scheduler

    companion object {

        val NULL_CLOUD_LUID = "00000000-0000-0000-0000-000000000000"

        val REFRESH_DEVICE_STATE_INTERVAL = 3000L // 3 seconds
        /**
         * Works out to 3000 / 1000 = 3.
         */
        val CLOUD_REFRESH_DEVICE_STATE_MOD = REFRESH_DEVICE_STATE_INTERVAL / 1000

        /**
         * Upper bound in milliseconds for the growing LAN discovery period in
         * lanDiscoveryInterval.
         */
        val MAXIMUM_UDP_DISCOVERY_INTERVAL = 5000L

        /**
         * Fixed cloud discovery period in milliseconds, used by cloudDiscoveryInterval.
         */
        val TCP_DISCOVERY_INTERVAL = 15000L

        val BROADCAST_TARGET = ByteArray(8) { 0x00.toByte() }
        val BROADCAST_SITE = ByteArray(6) { 0x00.toByte() }
        /**
         * Built once and reused by both discoverLanDevices and discoverCloudDevices, so both send
         * the same header.
         */
        val discoveryMessage = Device.GetServiceMessage()
                .apply { this.setHeader(BROADCAST_TARGET, BROADCAST_SITE, true, 0L, false) }
    }

    override val deviceStorage: DeviceStorage = DeviceStorage(cloudServices, aggregateListener)

    override val messageHandler: MessageHandler = MessageHandler(deviceStorage.groupManager)

    /**
     * Bundles storage, group manager, this manager and cloud services; it is passed to every
     * device created in reconnect.
     */
    val facade = EntityFacade(deviceStorage as IDeviceStorage,
            deviceStorage.groupManager as IGroupManager, this as ITransportManager,
            cloudServices)

    /**
     * Order matters, because customTransportForDevice returns the first transport that claims a
     * device.
     */
    private val customTransports = mutableListOf<ICustomTransport>()

    override val udpTransport: ITransport by lazy { transportFactory.createUdpTransport(0) }

    internal val legacyUdpTransport: ITransport by lazy { transportFactory.createUdpTransport() }

    /**
     * Each upstream error waits 2 seconds and then resubscribes, with no limit on retries;
     * publish().refCount() shares one transport subscription among all subscribers and drops it
     * when none are left.
     */
    private val observableUdpMessages: Flowable<SourcedMessage> by lazy {
        udpTransport.messages
                .subscribeOn(ioScheduler)
                .retryWhen { errors ->
                    errors
                            .flatMap { Flowable.timer(2, TimeUnit.SECONDS) }
                }
                .publish()
                .refCount()
    }

    private val observableLegacyUdpMessages: Flowable<SourcedMessage> by lazy {
        val result = legacyUdpTransport.messages
                .subscribeOn(ioScheduler)
                .retryWhen { errors ->
                    errors
                            .flatMap { Flowable.timer(2, TimeUnit.SECONDS) }
                }
                .publish()
                .refCount()

        // With the tag set, a SimLight is built on the legacy transport and its shared stream the
        // first time this property is read.
        if (UserTags.hasTag("enable_simulated_devices")) {
            SimLight(LUID.createDeviceLUIDWithDefaultSiteID(LUID.createUniqueLUID().serialNumber),
                    5, 8, 8, 1, legacyUdpTransport, result)
        }
        result
    }

    override val tcpTransport: ITransport by lazy {
        transportFactory.createTcpTransport(cloudServices.cloudConfigurationStore.brokerHost,
                cloudServices.cloudConfigurationStore.brokerPort, null,
                transportFactory.loadKeyManagers(cloudServices.cloudConfigurationStore),
                cloudServices.cloudConfigurationStore)
    }

    private val observableTcpMessages: Flowable<SourcedMessage> by lazy {
        tcpTransport.messages
                .subscribeOn(ioScheduler)
                .retryWhen { errors ->
                    errors
                            .flatMap { Flowable.timer(2, TimeUnit.SECONDS) }
                }
                .publish()
                .refCount()
    }

    /**
     * Emits synthetic state messages for the signed-in user's devices, then stores the fetched
     * list as JSON so that cachedDevices can replay it later; a failed fetch is only logged and
     * the stream neither completes nor errors.
     */
    private val cloudDevices: Flowable<SourcedMessage> =
        Flowable.create<SourcedMessage>({ subscriber ->
            // Deferred, so that reading the key with no user signed in fails into the logged
            // error path below as well.
            Single.defer { cloudServices.deviceService.devices("Bearer ${cloudServices.authenticationKey}") }
                    .subscribeOn(ioScheduler)
                    .observeOn(scheduler)
                    .subscribe({ cloudDeviceStateList ->
                        if (!subscriber.isCancelled) {
                            applyCloudDeviceState(cloudDeviceStateList, subscriber)
                            cloudServices.cloudConfigurationStore.storeUserDevices(Gson().toJson(cloudDeviceStateList))
                            subscriber.onComplete()
                        }
                    }, { error ->
                        Log.e("failed to retrieve device data from cloud due to : $error")
                    })
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(ioScheduler)
                .publish()
                .refCount()

    /**
     * Replays the last stored cloud device list before the live fetch returns, and also fills
     * deviceStorage.cachedDeviceState for getCachedDeviceState.
     */
    private val cachedDevices: Flowable<SourcedMessage> =
        Flowable.create<SourcedMessage>({ subscriber ->
            val cloudUserDevices = try {
                // Missing, null or malformed JSON all end as an empty list, so nothing is emitted
                // but the stream still completes.
                Gson().fromJson<List<CloudDeviceInfo>?>(cloudServices.cloudConfigurationStore.retrieveUserDevices(), object : TypeToken<ArrayList<CloudDeviceInfo>>() {}.type) ?: emptyList()
            } catch (e: Exception) {
                emptyList<CloudDeviceInfo>()
            }
            // Keyed by serialNumber; with duplicate serials, associateBy keeps the last entry.
            deviceStorage.cachedDeviceState = cloudUserDevices.associateBy({ it.serialNumber }, { it }) as MutableMap<String, CloudDeviceInfo>
            applyCloudDeviceState(cloudUserDevices, subscriber)
            subscriber.onComplete()
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(ioScheduler)
                .publish()
                .refCount()

    /**
     * The create lambda runs on first subscription and captures the emitter; switchOnNext then
     * drops the previous merged source each time refreshTransports emits a new one. Messages
     * targeted at eight zero bytes, or whose source serial is twelve zeros, are filtered out. The
     * rest are gathered into 50 ms batches on ioScheduler and flattened back into single messages.
     */
    val messages: Flowable<SourcedMessage> =
        Flowable.switchOnNext(
            Flowable.create<Flowable<SourcedMessage>>({ subscriber ->
                activeTransportSubscriber = subscriber
            }, BackpressureStrategy.BUFFER))
            .filter { message ->
                !(message.message.header.target.isBroadcastTarget()) &&
                        message.message.source.serialNumber != "000000000000"
            }
            .buffer(50, TimeUnit.MILLISECONDS, ioScheduler)
            .onBackpressureBuffer()
            .flatMap { buffered -> Flowable.fromIterable(buffered) }
            .publish()
            .refCount()

    /**
     * Ticks that arrive while the subscriber is busy are dropped instead of queued, so discovery
     * runs never pile up.
     */
    private val cloudDiscoveryInterval = Flowable.interval(TCP_DISCOVERY_INTERVAL, TimeUnit.MILLISECONDS)
            .subscribeOn(ioScheduler)
            .onBackpressureDrop()

    // LAN discovery starts every second and slows down by a second per round up to the maximum interval.
    private fun lanDiscoveryInterval(): Flowable<Long> {
        // Both locals are captured by the closures below, so each call to lanDiscoveryInterval
        // keeps its own speed state.
        var lanDiscoveryIntervalSpeedEmitter: FlowableEmitter<Long>? = null
        var lanDiscoverySpeed = 1000.toLong()

        fun adjustLanDiscoverySpeed() {
            if (lanDiscoverySpeed < MAXIMUM_UDP_DISCOVERY_INTERVAL) {
                lanDiscoverySpeed += 1000
                lanDiscoveryIntervalSpeedEmitter?.onNext(lanDiscoverySpeed)
            }
        }

        // The map reads lanDiscoverySpeed itself, not the emitted value. Because create already
        // raised it once, the first inner interval uses 2000 ms. Each inner interval fires at once
        // and, on its second tick, raises the speed and switches to a new interval: 2000, 3000,
        // 4000, then 5000 ms, which then stays.
        return Flowable.switchOnNext(Flowable.create<Long>({ emitter ->
            lanDiscoveryIntervalSpeedEmitter = emitter
            adjustLanDiscoverySpeed()
        }, BackpressureStrategy.BUFFER)
                .map { _ -> Flowable.interval(0, lanDiscoverySpeed, TimeUnit.MILLISECONDS, scheduler)
                        .doOnNext { if (it == 1L) adjustLanDiscoverySpeed() }
                        .onBackpressureDrop()
                })
                .subscribeOn(ioScheduler)
    }

    /**
     * clear() in disconnect disposes these but keeps the container usable for the next reconnect.
     */
    private val disposables = CompositeDisposable()

    /**
     * Returns an ObservableResult from either a custom transport or the target device; a
     * destination unknown to deviceStorage gives NoSuchDeviceException.
     */
    fun <TR : Any> send(message: Message, resultType: Protocol.MessageType,
                                 resultClass: Class<TR>,
                                 waitTillTargetIsReachable: Boolean,
                                 retryErrorActions: Boolean,
                                 skipAcknowledgementCheck: Boolean): Single<ObservableResult> {
        // With the acknowledgement check on, a destination claimed by a custom transport is sent
        // there and reported as successful at once, without waiting for any reply of resultType.
        if (!skipAcknowledgementCheck) {
            customTransportForDevice(message.destination)?.let { transport ->
                transport.sendMessage(TargetedMessage(message))
                return Single.just(ObservableResult(ObservableResult.statusSuccess, null))
            }
        }

        return deviceStorage.getDevice(message.destination)?.send(message, resultType, resultClass, waitTillTargetIsReachable, retryErrorActions, skipAcknowledgementCheck)
                ?: Single.error(NoSuchDeviceException())
    }

    /**
     * Checks transports in the order they were added and returns the first whose handlesDevice is
     * true, or null if none is.
     */
    override fun customTransportForDevice(device: LUID): IOutgoingTransport? {
        customTransports.forEach {
            if (it.handlesDevice(device)) {
                return it
            }
        }
        return null
    }

    /**
     * Setting the same value again does nothing, which avoids needlessly switching the merged
     * source.
     */
    override fun setLANEnabled(isEnabled: Boolean) {
        if (isEnabled != isLanEnabled) {
            this.isLanEnabled = isEnabled
            refreshTransports()
        }
    }

    override fun setCloudEnabled(isEnabled: Boolean) {
        if (isEnabled != isCloudEnabled) {
            this.isCloudEnabled = isEnabled
            refreshTransports()
        }
    }

    /**
     * Reading the lazy transports here creates them if they do not exist yet.
     */
    fun appendTransportState(sb: StringBuilder) {
        fun age(lastConnectionEvent: Long): String {
            val now = Date().time
            // Integer division truncates: an event 6500 ms ago prints as 6s.
            val age = (now - lastConnectionEvent) / 1000
            return age.toString() + "s"
        }

        sb.append("networkEnabled: " + isNetworkEnabled + "\n")
        sb.append("lanEnabled: " + isLanEnabled + "\n")
        sb.append("cloudEnabled: " + isCloudEnabled + "\n")
        sb.append("lan connected: " + udpTransport.isConnected + " ${age(udpTransport.lastConnectionEvent)}\n")
        sb.append("legacy lan connected: " + legacyUdpTransport.isConnected + " ${age(legacyUdpTransport.lastConnectionEvent)}\n")
        sb.append("cloud connected: " + tcpTransport.isConnected + " ${age(tcpTransport.lastConnectionEvent)}\n")
    }

    /**
     * The reconnect check runs even when the flag did not change. reconnect acts only while
     * disconnected, so if already connected it is a no-op.
     */
    override fun setNetworkEnabled(isEnabled: Boolean) {
        if (isEnabled != isNetworkEnabled) {
            this.isNetworkEnabled = isEnabled
            refreshTransports()
        }

        if (isEnabled && !udpTransport.isConnected) {
            Log.w("ReactiveTransportManager.setNetworkEnabled() - forcing reconnect because udpTransport is disabled")
            reconnect()
        }
    }

    /**
     * Builds a new merge on every call from the current flags and custom transports; switching to
     * it resubscribes the shared sources under the new inner stream.
     */
    private fun refreshTransports() {
        var transports = Flowable.empty<SourcedMessage>()
        // Cloud needs both network and cloud enabled: the cached list, the live fetch and the TCP
        // stream are merged together.
        if (isNetworkEnabled && isCloudEnabled) transports = transports.mergeWith(cachedDevices)
                .mergeWith(cloudDevices).mergeWith(observableTcpMessages)
        // LAN needs both network and LAN enabled and brings in both UDP transports.
        if (isNetworkEnabled && isLanEnabled) transports = transports.mergeWith(observableUdpMessages)
                .mergeWith(observableLegacyUdpMessages)

        customTransports.forEach {
            transports = transports.mergeWith(it.observableMessages)
        }

        // Custom transports are merged regardless of the flags; with no emitter yet, this call has
        // no effect.
        activeTransportSubscriber?.onNext(transports)
    }

    override fun resetCloud() {
        deviceStorage.removeCloudDevices()
    }

    /**
     * Does nothing while connected. Otherwise it subscribes the device pipeline, publishes
     * transports, starts both discovery timers and sends one immediate discovery each.
     */
    override fun reconnect() {
        if (!isConnected) {
            // Cleared so that getCachedDeviceState returns null until cachedDevices runs again
            // during refreshTransports.
            deviceStorage.cachedDeviceState = null
            // groupBy opens one group per new source serial, so createDevice runs once per device
            // with that device's message stream and any cached cloud state.
            disposables.add(messages
                    .observeOn(scheduler)
                    .groupBy { it.message.source.serialNumber }
                    .map { targetMessages ->
                        deviceStorage.createDevice(facade, targetMessages, scheduler, getCachedDeviceState(targetMessages.key))
                    }
                    .subscribe({
                        Log.d("${Date()} ReactiveLight ${it.id.serialNumber} connected")
                    }))

            // Must follow the subscription above, because only that subscription sets
            // activeTransportSubscriber.
            refreshTransports()

            // Each timer tick only sends if its flag is still on at that moment, so the timers can
            // keep running while a transport is disabled.
            disposables.add(lanDiscoveryInterval().subscribeOn(ioScheduler).subscribe { discoverLanDevices() })
            disposables.add(cloudDiscoveryInterval.subscribeOn(ioScheduler).subscribe { discoverCloudDevices() })
            discoverLanDevices()
            discoverCloudDevices()
            isConnected = true
        }
    }

    /**
     * Returns null when no cache has been loaded or the serial is absent.
     */
    private fun getCachedDeviceState(key: String?): CloudDeviceInfo? {
        return deviceStorage.cachedDeviceState?.get(key)
    }

    /**
     * Broadcasts the shared discovery message over udpTransport only; the legacy UDP transport is
     * never used for discovery here.
     */
    private fun discoverLanDevices() {
        if (isLanEnabled) {
            udpTransport.sendMessage(TargetedMessage(discoveryMessage, UdpTransport.broadcastAddress))
        }
    }

    /**
     * Sent over TCP without an explicit address.
     */
    private fun discoverCloudDevices() {
        if (isCloudEnabled) {
            tcpTransport.sendMessage(TargetedMessage(discoveryMessage))
        }
    }

    /**
     * The cloud device cache is persisted before the subscriptions are cleared and the devices
     * removed.
     */
    override fun disconnect() {
        if (isConnected) {
            deviceStorage.persistCloudDeviceCache()
            // Unsubscribe.
            disposables.clear()

            // Runs after clear(), so that no pipeline can recreate devices as they are removed.
            deviceStorage.removeAllDevices()
            isConnected = false
        }
    }

    /**
     * Reports only whether TCP is connected, with an empty second field; reading it creates
     * tcpTransport if needed.
     */
    override val brokerConnectionInfo: BrokerConnectionInfo
        get() = BrokerConnectionInfo(tcpTransport.isConnected, "")

    /**
     * Adding or removing a custom transport always refreshes, so its messages join or leave the
     * merged stream at once.
     */
    override fun addCustomTransport(transport: ICustomTransport) {
        customTransports.add(transport)
        refreshTransports()
    }

    override fun removeCustomTransport(transport: ICustomTransport) {
        customTransports.remove(transport)
        refreshTransports()
    }

    /**
     * This is the required entry point: reconnect and the timers need the scheduler that is stored
     * here.
     */
    override fun startDiscovery(scheduler: Scheduler) {
        this.scheduler = scheduler
        reconnect()
    }

    /**
     * True only for exactly eight bytes, all zero; any other length is false.
     */
    private fun ByteArray.isBroadcastTarget(): Boolean {
        if (this.size == 8) {
            this.forEach { if (it != 0.toByte()) { return false } }
            return true
        } else {
            return false
        }
    }

    /**
     * Converts each cloud device record into the same state messages a LAN device would send and
     * pushes them into emitter; a null list emits nothing.
     */
    internal fun applyCloudDeviceState(cloudDeviceStateList: List<CloudDeviceInfo>?, emitter: FlowableEmitter<SourcedMessage>) {

        // Packs major into the bits above 16 and ORs in minor: major 2 and minor 80 give (2 shl
        // 16) or 80 = 131152.
        fun version(v: String): Long {
            val firmwareVersion = FirmwareVersion.fromString(v)
            return (firmwareVersion.major.toLong() shl 16) or (firmwareVersion.minor.toLong())
        }

        // Seconds to nanoseconds: 5 becomes 5000000000.
        fun nanos(seconds: Long): Long {
            return seconds * 1000000000
        }

        // Records whose state is null are skipped completely.
        cloudDeviceStateList?.forEach { cloudDeviceState_ ->
            val serialNumber = LUID.createDeviceLUIDWithDefaultSiteID(cloudDeviceState_.serialNumber)
            val deviceState = cloudDeviceState_.state
            if (deviceState != null) {
                // A failure while building one device's messages is logged and skips only that
                // device; later records are still processed.
                try {
                    arrayOf(SourcedMessage(
                            TransportType.CLOUD,
                            UdpTransport.broadcastAddress,
                            LightDevice.StateMessage(LightDevice.State(
                                    HSBKColor(
                                            deviceState.color.hue?.toFloat() ?: 0f,
                                            deviceState.color.saturation?.toFloat() ?: 0f,
                                            deviceState.brightness,
                                            deviceState.color.kelvin?.toInt() ?: 0).hsbk,
                                    0,
                                    PowerState.fromString(deviceState.power)?.toLevel()
                                            ?: PowerState.ON.toLevel(),
                                    if (deviceState.labelIsInit()) deviceState.label else "",
                                    0L)
                            ).apply { setHeader(serialNumber) }
                    ),

                            if (deviceState.owner.luid != null) SourcedMessage(
                                    TransportType.CLOUD, UdpTransport.broadcastAddress,
                                    Device.StateOwnerMessage(
                                            Device.StateOwner(
                                                    LUID(deviceState.owner.luid).toBytes(),
                                                    deviceState.owner.name ?: "",
                                                    deviceState.owner.updatedAt)
                                    ).apply { setHeader(serialNumber) } as Message) else null,

                            SourcedMessage(TransportType.CLOUD, UdpTransport.broadcastAddress,
                                    Device.StateVersionMessage(
                                            Device.StateVersion(deviceState.productInfo.vendorID, deviceState.productInfo.productID, 0L)
                                    ).apply { setHeader(serialNumber) }
                            ),

                            SourcedMessage(TransportType.CLOUD, UdpTransport.broadcastAddress,
                                    Device.StateWifiFirmwareMessage(
                                            Device.StateWifiFirmware(
                                                    nanos(deviceState.firmware.wifi.buildTime),
                                                    deviceState.firmware.wifi.installTime,
                                                    deviceState.firmware.wifi.version?.let { version(it) } ?: 0L)
                                    ).apply { setHeader(serialNumber) }
                            ),

                            SourcedMessage(TransportType.CLOUD, UdpTransport.broadcastAddress,
                                    Device.StateHostFirmwareMessage(
                                            Device.StateHostFirmware(nanos(deviceState.firmware.host.buildTime),
                                                    deviceState.firmware.host.installTime,
                                                    deviceState.firmware.host.version?.let { version(it) } ?: 0L)
                                    ).apply { setHeader(serialNumber) }
                            )
                    ).toMutableList().apply {
                        // Location is emitted only when its id differs from the default and a name
                        // is present; group below follows the same rule.
                        val locationId = LUID(deviceState.location.luid)
                        if (locationId != LUID.DEFAULT_LOCATION_ID &&
                                deviceState.location.name != null) {
                            add(SourcedMessage(TransportType.CLOUD, UdpTransport.broadcastAddress,
                                    Device.StateLocationMessage(Device.StateLocation(
                                            locationId.toBytes(),
                                            deviceState.location.name,
                                            deviceState.location.updatedAt)
                                    ).apply { setHeader(serialNumber) }))
                        }

                        val groupId = LUID(deviceState.group.luid)
                        if (groupId != LUID.DEFAULT_GROUP_ID &&
                                deviceState.group.name != null) {
                            add(SourcedMessage(TransportType.CLOUD, UdpTransport.broadcastAddress,
                                    Device.StateGroupMessage(Device.StateGroup(
                                            groupId.toBytes(),
                                            deviceState.group.name,
                                            deviceState.group.updatedAt)
                                    ).apply { setHeader(serialNumber) }))
                        }

                        // Zones are packed into blocks of 8 colours. A new block starts when there
                        // is none yet, when the zone lies below the last block's start, or when it
                        // is 8 or more past it. Zones 0 to 9 in order give a block at 0 holding 0
                        // to 7 and a block at 8 holding 8 and 9. Unset slots keep a default Hsbk.
                        deviceState.zones?.zones?.let {
                            val multiZone = mutableListOf<MultiZone.StateMultiZone>()
                            it.forEach { zone ->
                                val stateMultiZone = if (multiZone.isEmpty() ||
                                        (multiZone.last().index > zone.zone ||
                                                zone.zone >= (multiZone.last().index + 8))) {
                                    MultiZone.StateMultiZone(deviceState.zones?.count?.toShort() ?: 0,
                                            zone.zone.toShort(),
                                            Array(8) { LightDevice.Hsbk() }).apply {
                                        multiZone.add(this) }
                                } else {
                                    multiZone.last()
                                }

                                stateMultiZone.color[zone.zone - stateMultiZone.index] =
                                        HSBKColor(zone.hue, zone.saturation, zone.brightness, zone.kelvin.toInt()).hsbk
                            }

                            addAll(multiZone.map {
                                MultiZone.StateMultiZoneMessage(it).apply { setHeader(serialNumber) }
                            }.map {
                                SourcedMessage(TransportType.CLOUD,
                                        UdpTransport.broadcastAddress, it)
                            })
                        }
                    }.filterNotNull().forEach {
                        it.message.setHeader(serialNumber)
                        // All messages are CLOUD-typed and carry serialNumber's header; the owner
                        // message is dropped here if it was null.
                        emitter.onNext(it)
                    }

                } catch (e: Exception) {
                    // Only the exception message is logged, at debug level.
                    Log.d("applyCloudDeviceState " + e.message)
                }
            }
        }
    }
}
