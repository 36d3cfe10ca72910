/*
 * Keeps one light's state in step with the messages that arrive for it, and sends the queries that
 * keep that state fresh. The constructor takes the light's own message stream and shares it among
 * three subscriptions. One handles each message, one polls on a shared timer, and one triggers a
 * single full poll on the first message. Each message updates the UDP or TCP endpoint and its
 * last-seen time. Reachability is derived from those times and pushed to listeners. The endpoints
 * also decide which transport `send` and the message senders use.
 */
package com.qualeno.core.transport.rx

import com.qualeno.core.cloud.CloudDeviceInfo
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.EntityFacade
import com.qualeno.core.entity.FirmwareVersion
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.ProductRegistry
import com.qualeno.core.entity.Reachability
import com.qualeno.core.entity.command.RefreshLightCommand
import com.qualeno.core.structle.Device
import com.qualeno.core.structle.LightDevice
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.MultiZone
import com.qualeno.core.structle.Protocol.MessageType
import com.qualeno.core.structle.Tile
import com.qualeno.core.transport.ITransportManager
import com.qualeno.core.util.Base64
import com.qualeno.core.util.Log

import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.flowables.GroupedFlowable

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Reachability is true while the last packet on that protocol is younger than twice its discovery
 * interval. `send` resolves the transport through this object, so it fails only once `messages`
 * has been set to null.
 */
class ReactiveLight @Throws(UnknownHostException::class) constructor(facade: EntityFacade, val transportManager: ITransportManager, lightMessages: GroupedFlowable<String, SourcedMessage>, val scheduler: Scheduler, info: CloudDeviceInfo? = null) : Light(LUID.createDeviceLUIDWithDefaultSiteID(lightMessages.key), facade), ITransportAndAddressResolver {

    /**
     * Only `init` and `remove` assign this. Assigning the same flowable again does nothing.
     */
    var messages: Flowable<SourcedMessage>? = null
        internal set(flowable) {
            if (field != flowable) {
                if (field != null) {
                    unsubscribe()
                }
                // `publish().refCount()` lets the three subscriptions made in `subscribe` share
                // one upstream subscription. The old subscriptions are cleared first, so no
                // duplicate handlers remain.
                field = flowable?.publish()?.refCount()
                field?.let {
                    subscribe(it)
                }
            }
        }

    /**
     * These capability flags start false. `checkIfLegacyModeRequired` recomputes them after each
     * firmware or version reply.
     */
    private var reachableOnUdp = false
    private var reachableOnTcp = false
    private var supportsMultiZone = false
    private var supportsInfraRed = false
    private var supportsMultiZoneEffects = false
    private var supportsDeviceChain = false
    private var tileDeviceChainUpdatedAt = 0L
    private var hostFirmwareVersionUpdatedAt = 0L
    private var wifiFirmwareVersionUpdatedAt = 0L
    /**
     * Epoch milliseconds of the last UDP or TCP message. Zero means never seen, which `lastSeenAt`
     * reports as `Long.MAX_VALUE`.
     */
    private var udpAddressLastSeen: Long = 0
    private var tcpAddressLastSeen: Long = 0
    var tcpAddress: InetAddress? = null
        private set
    var udpAddress: InetAddress? = null
        private set

    /**
     * The UDP address is read lazily through the lambda, so later changes from `updateEndpoint`
     * apply without rebuilding the transport.
     */
    val outgoingUdpTransport: RateLimitOutgoingTransport = RateLimitOutgoingTransport(transportManager.udpTransport, true, { udpAddress })

    /**
     * This copy is kept so `setLegacyTransport` only writes to the transport when the value really
     * changes.
     */
    private var isLegacyTransport = outgoingUdpTransport.isLegacyTransport
    private val udpTimeOut: Long
    private val tcpTimeOut: Long
    private val initialDiscoveryTimeout: Long
    private val ackTimeout: Long = 4L

    private var initialDiscoveryStartedAt: Long = 0

    private val disposables = CompositeDisposable()

    /**
     * These query messages are built once and reused. `setHeader` is called again before every
     * send.
     */
    private val deviceGroupMessage: Device.GetGroupMessage = Device.GetGroupMessage(Device.GetGroup())
    private val deviceLocationMessage: Device.GetLocationMessage = Device.GetLocationMessage(Device.GetLocation())
    private val deviceOwnerMessage: Device.GetOwnerMessage = Device.GetOwnerMessage(Device.GetOwner())
    private val deviceWifiFirmwareMessage: Device.GetWifiFirmwareMessage = Device.GetWifiFirmwareMessage(Device.GetWifiFirmware())
    private val deviceHostFirmwareMessage: Device.GetHostFirmwareMessage = Device.GetHostFirmwareMessage(Device.GetHostFirmware())
    private val deviceVersionMessage: Device.GetVersionMessage = Device.GetVersionMessage(Device.GetVersion())
    /**
     * The refresh age in milliseconds (two minutes) for firmware, group, location, owner and tile
     * chain queries.
     */
    private val deviceStateUpdateFrequency: Long = 120000
    private var groupStateUpdatedAt: Long = 0
    private var locationStateUpdatedAt: Long = 0
    private var ownerStateUpdateAt: Long = 0

    /**
     * The legacy flag also selects how `send` waits for a response, through the
     * `!isLegacyTransport` argument to `observeResponse`.
     */
    private fun setLegacyTransport(b: Boolean) {
        if (b != isLegacyTransport) {
            isLegacyTransport = b
            outgoingUdpTransport.isLegacyTransport = b
        }
    }

    companion object {
        /**
         * `Flowable.interval` is cold, so each light that subscribes gets its own timer, counting
         * from 0. Ticks the scheduler cannot keep up with are dropped rather than buffered.
         */
        val refreshStateInterval: Flowable<Long> = Flowable.interval(ReactiveTransportManager.REFRESH_DEVICE_STATE_INTERVAL, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
        val TRANSACTION_MAX_RETRIES = 5
    }

    init {
        // Both timeouts must be set before `messages` is assigned below, because that assignment
        // starts the subscriptions that read them.
        udpTimeOut = ReactiveTransportManager.MAXIMUM_UDP_DISCOVERY_INTERVAL * 2
        tcpTimeOut = ReactiveTransportManager.TCP_DISCOVERY_INTERVAL * 2
        initialDiscoveryTimeout = tcpTimeOut
        Log.d("light " + lightMessages.key + " instantiated")
        info?.state?.let {
            productId = it.productInfo.productID
            vendorId = it.productInfo.vendorID

            // The cloud build time is multiplied by 1,000,000,000 before parsing. A missing
            // version string falls back to "0.0".
            val wifiVersion = FirmwareVersion.fromString(it.firmware.wifi.version ?: "0.0", it.firmware.wifi.buildTime * 1000000000)
            val hostVersion = FirmwareVersion.fromString(it.firmware.host.version ?: "0.0", it.firmware.host.buildTime * 1000000000)

            // This applies to lights with v2 grouping or an unknown product (id 0). Cloud data
            // marks their group, location and owner as fresh, which delays the first queries for
            // them by up to two minutes.
            if (DeviceCapabilities.hasSupport(vendorId, productId, hostVersion, wifiVersion, DeviceCapabilities.FEATURE_V2_GROUPING) || productId == 0L) {
                val now = System.currentTimeMillis()
                if (LUID(it.location.luid) != LUID.DEFAULT_GROUP_ID)
                    groupStateUpdatedAt = now
                if (LUID(it.location.luid) != LUID.DEFAULT_LOCATION_ID)
                    locationStateUpdatedAt = now
                ownerStateUpdateAt = now

                if (it.isConnected() && info.udpAddress != null) {
                    // Back-dating the last-seen time keeps cloud-seeded UDP reachability for only
                    // 3000 ms. For example, with now = T, the check `T - udpTimeOut + 3000 +
                    // udpTimeOut > now` fails once now passes T + 3000, unless a real UDP packet
                    // arrives first.
                    udpAddressLastSeen = Date().time - udpTimeOut + 3000L
                    // `getByAddress` throws `UnknownHostException` when the decoded byte length is
                    // invalid. That is why the constructor declares it.
                    udpAddress = InetAddress.getByAddress(Base64.decode(info.udpAddress))
                    setReachableOnUdp(true)
                }
            }
        }
        // This assignment goes through the setter and starts all subscriptions, so it must stay
        // the last step of `init`.
        messages = lightMessages
    }

    /**
     * Called after every message and every timer tick.
     */
    fun updateReachability() {
        // While the discovery window is open and no UDP or TCP message has arrived, the flags are
        // not changed. This avoids a false "unreachable" right after subscribing.
        if (initialDiscovery) {
            //don't update reachability until timeout
            val timeNow = System.currentTimeMillis()
            if (timeNow > initialDiscoveryStartedAt + initialDiscoveryTimeout) {
                initialDiscovery = false
            } else {
                return
            }
        }

        // For example, if the last UDP packet came at time t, UDP stays reachable until just
        // before t + udpTimeOut, which is twice the maximum UDP discovery interval.
        setReachableOnUdp(this.udpAddressLastSeen + udpTimeOut > Date().time)
        setReachableOnTcp(this.tcpAddressLastSeen + tcpTimeOut > Date().time)
    }

    /**
     * Listeners are only notified on a real change. The new value is passed to
     * `dispatchReachability` before the field is stored.
     */
    private fun setReachableOnUdp(b: Boolean) {
        if (reachableOnUdp != b) {
            dispatchReachability(b, reachableOnTcp)
            reachableOnUdp = b
            Log.e(Date().toString() + " " + id.serialNumber + " reachableOnUdp changed to " + b)
        }
    }

    private fun setReachableOnTcp(b: Boolean) {
        if (reachableOnTcp != b) {
            dispatchReachability(reachableOnUdp, b)
            reachableOnTcp = b
            Log.d(Date().toString() + " " + id.serialNumber + " reachableOnTcp changed to " + b)
        }
    }

    /**
     * Order matters. The discovery window opens first, then rate limiting starts, then the message
     * handler subscribes before the timer and first-message subscriptions.
     */
    private fun subscribe(flowable: Flowable<SourcedMessage>) {
        initialDiscovery = true
        initialDiscoveryStartedAt = System.currentTimeMillis()

        // The rate limiter's disposable goes into the same container, so `unsubscribe` also stops
        // limiting.
        disposables.add(outgoingUdpTransport.startLimiting())

        // Each message does the following in turn: record its endpoint, run the shared message
        // handler, stamp the relevant freshness time, and then recompute completeness and
        // reachability.
        disposables.add(flowable
                .subscribe { m: SourcedMessage ->
                    this.updateEndpoint(m.type, m.address)

                    this.handleMessage(m.message)

                    // Both firmware replies and the version reply recompute the capability flags.
                    // The flags depend on vendor, product and both firmware versions, which the
                    // handler may have just updated.
                    when(m.message.type) {
                        MessageType.DEVICE_STATE_HOST_FIRMWARE -> {
                            hostFirmwareVersionUpdatedAt = System.currentTimeMillis()
                            checkIfLegacyModeRequired()
                        }

                        MessageType.DEVICE_STATE_WIFI_FIRMWARE -> {
                            wifiFirmwareVersionUpdatedAt = System.currentTimeMillis()
                            checkIfLegacyModeRequired()
                        }
                        else -> {}
                    }

                    when(m.message.type) {
                        MessageType.DEVICE_STATE_VERSION -> {
                            checkIfLegacyModeRequired()
                        }
                        else ->{}
                    }
                    when(m.message.type) {
                        MessageType.DEVICE_STATE_OWNER -> {
                            this.ownerStateUpdateAt = System.currentTimeMillis()
                        }
                        else -> {}
                    }

                    when(m.message.type) {
                        MessageType.DEVICE_STATE_GROUP -> {
                            this.groupStateUpdatedAt = System.currentTimeMillis()
                        }
                        else -> {}
                    }
                    when(m.message.type) {
                        MessageType.DEVICE_STATE_LOCATION -> {
                            this.locationStateUpdatedAt = System.currentTimeMillis()
                        }
                        else -> {}
                    }

                    when(m.message.type){
                        MessageType.TILE_STATE_DEVICE_CHAIN -> {
                            this.tileDeviceChainUpdatedAt = System.currentTimeMillis()
                        }
                        else -> {}
                    }

                    // This runs after the handler, so completeness reflects the data from this
                    // message.
                    updateIsComplete()
                    updateReachability()
                })

        disposables.add(ReactiveLight.refreshStateInterval
                .observeOn(scheduler)
                .subscribe { t ->
                    if (reachableOnUdp || !reachableOnTcp || (t % ReactiveTransportManager.CLOUD_REFRESH_DEVICE_STATE_MOD == 0L)) {
                        pollDeviceState()
                    }

                    updateReachability()
                })

        // the first message received triggers a full state poll
        disposables.add(flowable
                .firstElement()
                .subscribe { m: SourcedMessage ->
                    this.updateEndpoint(m.type, m.address)
                    // The full poll is followed by a reachability dispatch even if the flags did
                    // not change, so listeners get an initial value.
                    pollDeviceState()
                    dispatchReachability(reachableOnUdp, reachableOnTcp)
                })
    }

    private fun unsubscribe() {
        // `clear` disposes every subscription but leaves the container usable, so a later
        // `subscribe` can add new ones.
        disposables.clear()
    }

    private fun handleMessage(message: Message) {
        transportManager.messageHandler.handleMessageForLight(message, this)
    }

    /**
     * Detaches the light from its stream and resets its freshness. `lastSeenAt` then reports
     * `Long.MAX_VALUE`, and the next firmware poll is forced.
     */
    fun remove() {
        // This setter call also disposes all subscriptions through `unsubscribe`.
        messages = null
        udpAddressLastSeen = 0
        tcpAddressLastSeen = 0
        isComplete = false
        needsUpdatedFirmwareVersion = true

        // `messages` is already null at this point, so only listeners are told. No refresh command
        // is sent.
        dispatchReachability(false, false)
    }

    /**
     * Called before the reachability fields change, so listeners read the values passed in here.
     */
    private fun dispatchReachability(udp: Boolean, tcp: Boolean) {
        onReachabilityUpdated(Reachability(udp, tcp, false))
        // Results and errors of the refresh command are ignored. It runs on the light's scheduler
        // only while a stream is attached.
        messages?.let {
            val command = RefreshLightCommand(this)

            command.create()
                    .subscribeOn(scheduler)
                    .observeOn(scheduler)
                    .subscribe({
                    }, {
                    })
        }
    }

    /**
     * Every query here is sent without rate limiting and without waiting. The replies come back
     * through the shared message stream.
     */
    private fun pollDeviceState() {
        pollInitialDeviceState()

        val lightGetMessage = LightDevice.GetMessage(LightDevice.Get())
        lightGetMessage.setHeader(id.target, id.site, true, 0L, false, debounceCloudNeedsChangeNotification())
        lightGetMessage.sendMessage(false, this as ITransportAndAddressResolver).fireAndForget()

        val wifiInfoMessage = Device.GetWifiInfoMessage(Device.GetWifiInfo())
        wifiInfoMessage.setHeader(id.target, id.site, true, 0L, false)
        wifiInfoMessage.sendMessage(false, this).fireAndForget()

        // Zone indices 0 to 255 request the full zone range.
        if (supportsMultiZone) {
            val getColorZonesMessage = MultiZone.GetColorZonesMessage(MultiZone.GetColorZones(0.toShort(), 255.toShort()))
            getColorZonesMessage.setHeader(id.target, id.site, true, 0L, false, debounceCloudNeedsMultiZoneChangeNotification())
            getColorZonesMessage.sendMessage(false, this as ITransportAndAddressResolver).fireAndForget()

            if (supportsMultiZoneEffects) {
                val getEffectMessage = MultiZone.GetEffectMessage(MultiZone.GetEffect())
                getEffectMessage.setHeader(id.target, id.site, true, 0L, false)
                getEffectMessage.sendMessage(false, this as ITransportAndAddressResolver).fireAndForget()
            }

            if (productId == ProductRegistry.PID_EMULATOR.id) {
                //occasionally tell the emulator to rescan itself
                val getZoneCountMessage = MultiZone.GetZoneCountMessage(MultiZone.GetZoneCount(MultiZone.ZoneCountScanType.RESCAN))
                getZoneCountMessage.setHeader(id.target, id.site, true, 0L, false)
                getZoneCountMessage.sendMessage(false, this as ITransportAndAddressResolver).fireAndForget()
            }
        }

        if (supportsInfraRed) {
            val getInfraredMessage = LightDevice.GetInfraredMessage(LightDevice.GetInfrared())
            getInfraredMessage.setHeader(id.target, id.site, true, 0L, false, true)
            getInfraredMessage.sendMessage(false, this as ITransportAndAddressResolver).fireAndForget()
        }

        // Tile state and effect are only asked for once a device chain has been reported with at
        // least one device.
        if (supportsDeviceChain && deviceChain.isNotEmpty()) {
            val getState64MessageBase = Tile.GetState64Message(Tile.GetState64(0.toShort(), 255.toShort(), Tile.BufferRect(0.toShort(), 0.toShort(), 0.toShort(), 8.toShort())))
            getState64MessageBase.setHeader(id.target, id.site, true, 0L, false)
            getState64MessageBase.sendMessage(false, this).fireAndForget()

            val getState64Message1 = Tile.GetState64Message(Tile.GetState64(0.toShort(), 255.toShort(), Tile.BufferRect(0.toShort(), 0.toShort(), 0.toShort(), 8.toShort())))

            val getEffectMessage = Tile.GetEffectMessage(Tile.GetEffect())
            getEffectMessage.setHeader(id.target, id.site, true, 0L, false)
            getEffectMessage.sendMessage(false, this).fireAndForget()
        }
    }

    /**
     * Legacy transport is used when the light lacks the acknowledgement capability checked here.
     * With unknown versions, the result depends on how `DeviceCapabilities` treats nulls.
     */
    private fun checkIfLegacyModeRequired() {
        setLegacyTransport(!DeviceCapabilities.hasSupport(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion, DeviceCapabilities.MESSAGE_LIFXv1_ACKS))
        supportsMultiZone = DeviceCapabilities.hasSupport(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion, DeviceCapabilities.FEATURE_ZONES)
        supportsInfraRed = DeviceCapabilities.hasSupport(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion, DeviceCapabilities.FEATURE_INFRARED)
        supportsMultiZoneEffects = DeviceCapabilities.hasSupport(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion, DeviceCapabilities.FEATURE_MOVE_EFFECT)
        supportsDeviceChain = DeviceCapabilities.hasSupport(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion, DeviceCapabilities.FEATURE_DEVICE_CHAIN)
    }

    /**
     * Queries are skipped when the data is younger than `deviceStateUpdateFrequency`. For example,
     * a wifi firmware reply at 1,000,000 ms is queried again on the first poll after 1,120,000 ms.
     */
    private fun pollInitialDeviceState() {
        val now = System.currentTimeMillis()
        // A missing version or the `needsUpdatedWifiVersion` flag forces the query whatever the
        // timestamp says.
        if (wifiFirmwareVersion == null || needsUpdatedWifiVersion || (wifiFirmwareVersionUpdatedAt + deviceStateUpdateFrequency < now)) {
            deviceWifiFirmwareMessage.setHeader(id, true, false)
            deviceWifiFirmwareMessage.sendMessage(false, this).fireAndForget()
        }

        if (hostFirmwareVersion == null || needsUpdatedFirmwareVersion || (hostFirmwareVersionUpdatedAt + deviceStateUpdateFrequency < now)) {
            deviceHostFirmwareMessage.setHeader(id, true, false)
            deviceHostFirmwareMessage.sendMessage(false, this).fireAndForget()
        }

        // Product id 0 means the product is not yet known. Such lights get grouping queries too,
        // and the version query below, until a version reply sets the id.
        if (DeviceCapabilities.hasSupport(vendorId, productId, hostFirmwareVersion, wifiFirmwareVersion, DeviceCapabilities.FEATURE_V2_GROUPING) || productId == 0L) {
            if (groupStateUpdatedAt + deviceStateUpdateFrequency < now) {
                deviceGroupMessage.setHeader(id, true, true)
                deviceGroupMessage.sendMessage(false, this).fireAndForget()
            }

            if (locationStateUpdatedAt + deviceStateUpdateFrequency < now) {
                deviceLocationMessage.setHeader(id, true, false)
                deviceLocationMessage.sendMessage(false, this).fireAndForget()
            }

            if (ownerStateUpdateAt + deviceStateUpdateFrequency < now) {
                deviceOwnerMessage.setHeader(id, true, false)
                deviceOwnerMessage.sendMessage(false, this).fireAndForget()
            }
        }

        if (productId == 0L) {
            deviceVersionMessage.setHeader(id, true, false)
            deviceVersionMessage.sendMessage(false, this).fireAndForget()
        }

        // The chain query is sent on every poll for lights that support it. Otherwise it is sent
        // only when the last chain reply is older than two minutes, which is true from the start
        // because the stamp begins at 0.
        if(supportsDeviceChain || tileDeviceChainUpdatedAt + deviceStateUpdateFrequency < now){
            val tileGetDeviceChainMessage = Tile.GetDeviceChainMessage(Tile.GetDeviceChain())
            tileGetDeviceChainMessage.setHeader(id.target, id.site, true, 0L, false)
            tileGetDeviceChainMessage.sendMessage(false, this).fireAndForget()
        }
    }

    override fun <TR : Any> send(message: Message, resultType: MessageType, resultClass: Class<TR>, ackRequired: Boolean, resRequired: Boolean, rateLimited: Boolean): Single<ObservableResult> {

        return if (messages != null) {
            message.setHeader(id, ackRequired, resRequired)
            // `retry(3)` resubscribes the whole chain. Each retry sends the message again and
            // waits again, for up to four attempts. The header is set once, before the first
            // attempt.
            message.sendMessage(rateLimited, this as ITransportAndAddressResolver)
                    .andThen(message.observeResponse(messages!!, resultType, resultClass, !isLegacyTransport, 1000))
                    .retry(3)
        } else {
            Single.error(NoTransportAvailableException())
        }
    }

    /**
     * Null and other transport types leave the endpoints alone. Any UDP or TCP message ends the
     * initial discovery window.
     */
    private fun updateEndpoint(type: TransportType?, address: InetAddress?) {
        when (type) {
            TransportType.UDP -> {
                udpAddress = address
                udpAddressLastSeen = Date().time
                initialDiscovery = false
            }
            TransportType.TCP -> {
                tcpAddress = address
                tcpAddressLastSeen = Date().time
                initialDiscovery = false
            }
            else -> {
            }
        }
    }

    /**
     * The order of preference is UDP (unless TCP is required), then TCP with a known address, then
     * a custom transport paired with the broadcast address. If none of these fits, the result is
     * null.
     */
    override fun mostSignificantTransportAndAddress(useTcpOnly: Boolean, device: LUID): kotlin.Pair<IOutgoingTransport, InetAddress>? = when {
        !useTcpOnly && reachableOnUdp && transportManager.udpTransport.isConnected -> kotlin.Pair(outgoingUdpTransport, udpAddress!!)
        // TCP is used only when the light is reachable on TCP, the TCP transport is connected and
        // a TCP address is known.
        reachableOnTcp && transportManager.tcpTransport.isConnected && tcpAddress != null -> kotlin.Pair(transportManager.tcpTransport, tcpAddress!!)
        else -> transportManager.customTransportForDevice(device)?.let { kotlin.Pair(it, UdpTransport.broadcastAddress) }
    }

    val lastSeenAt: Long
        get() {
            val lastUdpOrTcp = java.lang.Long.max(udpAddressLastSeen, tcpAddressLastSeen)
            // Takes the newer of the two last-seen times. A light never seen on either protocol
            // reports `Long.MAX_VALUE` instead of 0.
            return if (lastUdpOrTcp == 0L) Long.MAX_VALUE else lastUdpOrTcp
        }
}
