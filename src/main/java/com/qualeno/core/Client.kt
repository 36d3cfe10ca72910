/*
 * Client puts one object in front of a ReactiveTransportManager (messages, device storage, group
 * manager) and a CloudServices bundle (authentication, scenes, schedules, palette, logging, remote
 * content), and most methods hand the call straight to one of them. The init block builds the
 * transport manager from the aggregate listener and the cloud services, then keeps its device
 * storage and group manager in fields for later calls. Entity updates go to the listeners held in
 * this class, while location, scene and schedule listeners are passed on to the group, scene and
 * schedule managers. reconnect and disconnect pair each transport change with starting or stopping
 * the main looper.
 */
package com.qualeno.core

import com.qualeno.core.auth.CloudAuthenticationManager
import com.qualeno.core.auth.CloudConfigurationStore
import com.qualeno.core.cloud.CloudColourDataService
import com.qualeno.core.cloud.CloudContentManager
import com.qualeno.core.cloud.CloudLog
import com.qualeno.core.cloud.CloudRequestManager
import com.qualeno.core.cloud.CloudServices
import com.qualeno.core.cloud.Palette
import com.qualeno.core.cloud.ThemeItem
import com.qualeno.core.cloud.TileConfigurationLog
import com.qualeno.core.entity.AggregateListener
import com.qualeno.core.entity.Entity
import com.qualeno.core.entity.Group
import com.qualeno.core.entity.GroupManager
import com.qualeno.core.entity.IDeviceStorage
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightCollection
import com.qualeno.core.entity.LightEntity
import com.qualeno.core.entity.Location
import com.qualeno.core.entity.scenes.Scene
import com.qualeno.core.entity.scenes.SceneManager
import com.qualeno.core.entity.scheduling.dayDuskEnabled
import com.qualeno.core.entity.scheduling.loadLatestSchedules
import com.qualeno.core.entity.scheduling.removeTaggedSchedules
import com.qualeno.core.entity.scheduling.updateDayDuskSchedules
import com.qualeno.core.entity.scheduling.Schedule
import com.qualeno.core.entity.scheduling.ScheduleManager
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.Message
import com.qualeno.core.structle.Protocol
import com.qualeno.core.transport.BrokerConnectionInfo
import com.qualeno.core.transport.rx.ICustomTransport
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.core.transport.rx.ReactiveTransportManager
import com.qualeno.core.transport.rx.SourcedMessage
import com.qualeno.core.transport.rx.TargetedMessage
import com.qualeno.core.transport.rx.UdpTransport
import com.qualeno.core.util.thread.Looper

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.net.DatagramSocket

import retrofit2.Response

/**
 * Facade over the transport manager and the cloud services. Construction starts the main looper
 * and LAN discovery at once, and discovery runs on the given scheduler, or on the io scheduler
 * when none is given.
 */
open class Client @JvmOverloads constructor(cloudConfigurationStore: CloudConfigurationStore, invalidTokenListener: CloudRequestManager.InvalidAuthTokenListener, scheduler: Scheduler? = null) : IConfigureWifiBinder, ISceneClient, IScheduleClient, CloudAuthenticationManager.CloudAuthenticationListener {

    /**
     * Set to true while an OTA update runs; the setter only stores that value, and the work
     * happens when it goes back to false.
     */
    var otaRunning: Boolean = false
        set(otaRunning) {
            // Assigning the value it already has does nothing, so repeated false assignments do
            // not invalidate light versions again.
            if (field != otaRunning) {
                field = otaRunning
                // Once OTA is over, every light's version has to be read again
                if (!otaRunning) {
                    val lightIterator = transportManager.deviceStorage.allLights
                    for (light in lightIterator) {
                        light.invalidateVersion()
                    }
                }
            }
        }

    /**
     * Given to the transport manager in init, so the entity events it raises pass through an
     * EntityUpdatedListener built with this client.
     */
    private val aggregateListener = AggregateListener(EntityUpdatedListener(this))
    /**
     * Guarded by synchronizing on the list itself in add, remove and notify.
     */
    private val entityUpdatedListeners = ArrayList<OnEntityUpdatedListener>()
    /**
     * Started in init and reconnect, stopped in disconnect.
     */
    private val looper = Looper.getMainLooper()
    /**
     * Declared above the init block, so it is built from the constructor arguments before init
     * registers the authentication listener and creates the transport manager.
     */
    internal val cloudServices = CloudServices(cloudConfigurationStore, invalidTokenListener)
    val transportManager: ReactiveTransportManager
    private val deviceManager: IDeviceStorage
    private val groupManager: GroupManager

    val unauthenticatedThemes = ArrayList<ThemeItem>()

    init {

        looper.start()

        // After this registration, userWasAuthenticated runs on login and resets the cloud
        // transport.
        cloudServices.authenticationManager.setCloudAuthenticationListener(this)
        transportManager = ReactiveTransportManager(aggregateListener, cloudServices)
        deviceManager = transportManager.deviceStorage
        groupManager = transportManager.deviceStorage.groupManager
        // The current network's group state is set up before discovery starts on the next line.
        groupManager.setUpCurrentNetwork()
        transportManager.startDiscovery(scheduler ?: Schedulers.io())
    }

    fun addLocationUpdateListener(listener: LocationUpdateListener) {
        groupManager.addLocationUpdateListener(listener)
    }

    fun removeLocationUpdateListener(listener: LocationUpdateListener) {
        groupManager.removeLocationUpdateListener(listener)
    }

    /**
     * Copies the set into a list and passes startTime before clientName, which is not the order
     * this method takes them in.
     */
    fun logDeviceSerials(clientName: String, serialSet: Set<String>, startTime: Long, listener: CloudLog.CloudLogRequestListener) {
        cloudServices.serialLog.logDeviceSerials(ArrayList(serialSet), startTime, clientName, listener)
    }

    fun logTileConfigurationData(log: TileConfigurationLog) {
        cloudServices.serialLog.logTileConfigurationData(log)
    }

    /**
     * The event timestamp is the wall-clock time of this call, not one supplied by the caller.
     */
    fun logGenericEvent(event: String, message: String, appVersion: String, attributes: HashMap<String, ArrayList<String>>) {
        cloudServices.serialLog.logGenericEvent(event, message, appVersion, attributes, System.currentTimeMillis())
    }

    /**
     * Every flag is passed through unchanged; the Single emits the ObservableResult from the
     * transport manager.
     */
    fun <TR : Any> send(message: Message, resultType: Protocol.MessageType, resultClass: Class<TR>, useQueue: Boolean, cacheOnly: Boolean, highPriority: Boolean): Single<ObservableResult> {
        return transportManager.send(message, resultType, resultClass, useQueue, cacheOnly, highPriority)
    }

    open fun setNetworkEnabled(enabled: Boolean) {
        transportManager.setNetworkEnabled(enabled)
    }

    /**
     * The looper is restarted before the transport reconnects, which is the reverse of the order
     * used in disconnect.
     */
    open fun reconnect() {
        looper.start()
        transportManager.reconnect()
    }

    /**
     * The transport is shut down first, and the looper is stopped only after that.
     */
    open fun disconnect() {
        transportManager.disconnect()
        looper.stop()
    }

    fun addEntityUpdatedListener(listener: OnEntityUpdatedListener) {
        synchronized(entityUpdatedListeners) {
            entityUpdatedListeners.add(listener)
        }
    }

    fun removeEntityUpdatedListener(listener: OnEntityUpdatedListener) {
        synchronized(entityUpdatedListeners) {
            entityUpdatedListeners.remove(listener)
        }
    }

    /**
     * Callbacks run on a snapshot taken under the lock, so a listener that removes itself during
     * the loop changes the live list and not the copy being iterated. Other threads that add or
     * remove listeners wait until every callback has returned.
     */
    fun notifyTargetUpdated(entity: Entity) {
        synchronized(entityUpdatedListeners) {
            val listeners = ArrayList<OnEntityUpdatedListener>(entityUpdatedListeners)
            for (listener in listeners) {
                listener.onEntityUpdated(entity)
            }
        }
    }

    fun removeLight(id: LUID) {
        transportManager.deviceStorage.removeLight(id)
    }

    open fun setLANEnabled(enabled: Boolean) {
        transportManager.setLANEnabled(enabled)
    }

    fun removeAllNonUserDevices() {
        transportManager.deviceStorage.removeAllNonUserDevices()
    }

    fun setCloudEnabled(enabled: Boolean) {
        transportManager.setCloudEnabled(enabled)
    }

    fun appendTransportState(sb: StringBuilder) {
        transportManager.appendTransportState(sb)
    }

    /**
     * The non-null assertion throws when no light matches the id; the LUID overload returns null
     * instead.
     */
    fun getLight(id: String): Light {
        return transportManager.deviceStorage.getLight(id)!!
    }

    open fun getLight(id: LUID): Light? {
        return transportManager.deviceStorage.getLight(id)
    }

    /**
     * The string is wrapped in a LUID and looked up with no location.
     */
    open fun getGroup(id: String): Group {
        return getGroup(null, LUID(id))
    }

    open fun getGroup(groupID: LUID): Group {
        return getGroup(null, groupID)
    }

    /**
     * Throws from the non-null assertion if the group manager has no matching group.
     */
    open fun getGroup(location: LUID?, groupID: LUID): Group {
        return groupManager.getGroup(location, groupID)!!
    }

    open fun getLocation(id: String?): Location? {
        return getLocation(LUID(id))
    }

    open fun getLocation(id: LUID?): Location? {
        return groupManager.getLocation(id)
    }

    open val allLights: LightCollection
        get() = transportManager.deviceStorage.allLights

    /**
     * A null result from the group manager becomes an empty list, so callers never get null.
     */
    open fun getGroups(location: LUID?): List<Group> {
        return groupManager.getGroups(location) ?: emptyList()
    }

    open val groups: List<Group>
        get() = groupManager.getGroups()
    open val locations: List<Location>
        get() = groupManager.getLocations()

    /**
     * Drops only the default location; for locations [DEFAULT_LOCATION_ID, A] the result is [A].
     */
    fun locationsWithoutCurrentNetwork(): List<Location> {
        return locations.filter { it.id != LUID.DEFAULT_LOCATION_ID }
    }

    val cloudLocations: List<Location>
        get() = groupManager.getCloudLocations()

    open fun getLightEntity(id: LUID?): LightEntity? {
        return transportManager.deviceStorage.getLightEntity(id)
    }

    fun getLightEntity(locationId: LUID, entityId: LUID): LightEntity? {
        return transportManager.deviceStorage.getLightEntity(locationId, entityId)
    }

    /**
     * Light entities are checked first and scenes second. A null id skips the scene lookup, so it
     * returns null whenever getLightEntity(null) finds nothing.
     */
    override fun getEntity(id: LUID?): Entity? {
        return getLightEntity(id) ?: if (id != null) {
            getScene(id)
        } else null
    }

    open fun getScene(luid: LUID): Scene? {
        return cloudServices.sceneManager.getScene(luid)
    }

    open val themes: List<ThemeItem>
        get() = cloudServices.sceneManager.themes

    val palette: Palette
        get() = cloudServices.sceneManager.palette

    /**
     * The scheduler is handed to the scene manager unchanged; this class does not pick a thread
     * for palette writes.
     */
    fun updatePalette(scheduler: Scheduler, palette: Palette) {
        cloudServices.sceneManager.updatePalette(scheduler, palette)
    }

    fun addColorToPalette(scheduler: Scheduler, color: HSBKColor) {
        cloudServices.sceneManager.addColorToPalette(scheduler, color)
    }

    fun removeColorFromPalette(scheduler: Scheduler, index: Int) {
        cloudServices.sceneManager.removeColorFromPalette(scheduler, index)
    }

    fun getSchedule(id: LUID?): Schedule?{
        return cloudServices.scheduleManager.getSchedule(id)
    }

    /**
     * Read from the group manager's current network each time it is accessed, so it follows any
     * change of network.
     */
    val unconfiguredLights: LightCollection
        get() = groupManager.currentNetwork.unconfiguredLights.lights

    /**
     * Like unconfiguredLights, this comes from the current network on every access; guestLights
     * reads the lights of this group.
     */
    val guestGroup: Group
        get() = groupManager.currentNetwork.guestGroup
    val guestLights: LightCollection
        get() = guestGroup.lights
    val accountEmailAddress: String
        get() = cloudServices.authenticationManager.emailAddress
    val accountID: LUID?
        get() = cloudServices.authenticationManager.accountID
    override val schedules: Collection<Schedule>
        get() = cloudServices.scheduleManager.getSchedules()
    val dayDuskSchedules: Collection<Schedule>
        get() = cloudServices.scheduleManager.getDayDuskSchedules()

    /**
     * Checks the entity's id against the dayDusk schedule collection through the LUID overload.
     */
    fun dayDuskEnabled(entity: Entity): Boolean {
        return dayDuskEnabled(entity.id)
    }

    fun dayDuskEnabled(entityId: LUID?): Boolean {
        return dayDuskSchedules.dayDuskEnabled(entityId)
    }

    /**
     * Returns the scene manager's sorted view, not its raw scene store.
     */
    override val scenes: Collection<Scene>
        get() = cloudServices.sceneManager.sortedScenes

    val remoteContentManager: CloudContentManager
        get() = cloudServices.contentManager

    override fun addScheduleUpdateListener(listener: ScheduleManager.OnScheduleUpdatedListener) {
        cloudServices.scheduleManager.addListener(listener)
    }

    override fun removeScheduleUpdateListener(listener: ScheduleManager.OnScheduleUpdatedListener) {
        cloudServices.scheduleManager.removeListener(listener)
    }

    override fun addSceneUpdateListener(listener: SceneManager.OnSceneUpdatedListener) {
        cloudServices.sceneManager.addListener(listener)
    }

    override fun removeSceneUpdateListener(listener: SceneManager.OnSceneUpdatedListener) {
        cloudServices.sceneManager.removeListener(listener)
    }

    override fun loadScenes(scheduler: Scheduler) {
        cloudServices.sceneManager.loadScenes(scheduler)
    }

    override fun loadThemes(scheduler: Scheduler, currentLanguage: String) {
        cloudServices.sceneManager.loadThemes(scheduler, currentLanguage)
    }

    fun loadRemoteContent(listener: CloudContentManager.CloudContentListener) {
        cloudServices.contentManager.getRemoteContent(listener)
    }

    override fun loadSchedules() {
        cloudServices.scheduleManager.loadSchedules()
    }

    /**
     * Returns the nullable Completable from the loadLatestSchedules extension as it is; callers
     * must handle a null result.
     */
    fun loadSchedulesReactive(): Completable? {
        return cloudServices.scheduleManager.loadLatestSchedules()
    }

    /**
     * On success the callback receives the SceneItem from the cloud colour data service; errors go
     * to failure as a Throwable.
     */
    fun saveScene(scheduler: Scheduler, scene: Scene, success: (CloudColourDataService.SceneItem) -> Unit, failure: (Throwable) -> Unit) {
        cloudServices.sceneManager.updateScene(scheduler, scene, success, failure)
    }

    fun saveSchedule(schedule: Schedule) {
        cloudServices.scheduleManager.updateSchedule(schedule)
    }

    /**
     * Goes through the updateDayDuskSchedules extension on the schedule manager and returns its
     * Completable.
     */
    fun saveDayDuskSchedules(schedules: List<Schedule>): Completable {
        return cloudServices.scheduleManager.updateDayDuskSchedules(schedules)
    }

    /**
     * On success the callback gets the raw retrofit Response with no body.
     */
    fun deleteScene(scheduler: Scheduler, scene: Scene, success: (Response<Void>) -> Unit, failure: (Throwable) -> Unit) {
        cloudServices.sceneManager.removeScene(scheduler, scene, success, failure)
    }

    fun deleteSchedule(schedule: Schedule) {
        cloudServices.scheduleManager.removeSchedule(schedule)
    }

    fun deletePalette() {
        cloudServices.sceneManager.deletePalette()
    }

    /**
     * Forwards the tag and selector lists to the removeTaggedSchedules extension; the Completable
     * may be null.
     */
    fun deleteTaggedSchedules(tags: List<String>, selectors: List<String>): Completable? {
        return cloudServices.scheduleManager.removeTaggedSchedules(tags, selectors)
    }

    fun setDeviceRequiresOTAListener(listener: OnDeviceRequiresOTAListener) {
        // Assigning the property replaces any listener set before, so only one OTA listener is
        // active at a time.
        transportManager.messageHandler.deviceRequiresOTAListener = listener
    }

    /**
     * The cloud transport is reset before the group manager refreshes the user.
     */
    override fun userWasAuthenticated() {
        transportManager.resetCloud()
        transportManager.deviceStorage.groupManager.refreshUser()
    }

    fun addCustomTransport(transport: ICustomTransport) {
        transportManager.addCustomTransport(transport)
    }

    fun removeCustomTransport(transport: ICustomTransport) {
        transportManager.removeCustomTransport(transport)
    }

    val brokerConnectionInfo: BrokerConnectionInfo
        get() = transportManager.brokerConnectionInfo
    val authenticationManager: CloudAuthenticationManager
        get() = cloudServices.authenticationManager

    /**
     * Uses the device storage kept in init so the scene manager can reach the target devices.
     */
    fun applyScene(scene: Scene, duration: Long) {
        cloudServices.sceneManager.apply(deviceManager, scene, duration)
    }

    fun dumpDiagnostics(): String {
        return transportManager.deviceStorage.dumpDiagnostics()
    }

    /**
     * Returns the user-device string held by the configuration store, which may be null.
     */
    fun dumpCachedCloudState(): String? {
        return cloudServices.cloudConfigurationStore.retrieveUserDevices()
    }

    /**
     * Reads from device storage, not from the cloud configuration store used by
     * dumpCachedCloudState.
     */
    fun dumpNextCachedCloudState(): String {
        return transportManager.deviceStorage.nextCachedCloudDeviceInfos()
    }

    fun getMessages(): Flowable<SourcedMessage>? {
        return transportManager.messages
    }

    /**
     * Sends directly on the UDP transport and does not go through the send path with its queue and
     * cache flags.
     */
    fun sendMessageUdp(message: TargetedMessage) {
        transportManager.udpTransport.sendMessage(message)
    }

    /**
     * wifiBinder is set on UdpTransport itself and not on this instance, so the change reaches
     * every user of that class; passing null clears it.
     */
    override fun setWifiBinder(wifiBinder: Function1<DatagramSocket, Unit>?) {
        UdpTransport.wifiBinder = wifiBinder
    }

    val cloudEndpoint: String
        get() = cloudServices.cloudConfigurationStore.endpoint

    // Emits on every schedule change; the listener is removed when the subscription is cancelled
    fun bindScheduleChanges(): Observable<Unit> {
        // Each subscription registers its own listener. All four callbacks emit Unit whether or
        // not the operation succeeded, so subscribers learn only that something changed.
        return Observable.create(ObservableOnSubscribe<Unit> { subscriber ->
            val listener = object : ScheduleManager.OnScheduleUpdatedListener {
                override fun onSchedulesUpdated() {
                    subscriber.onNext(Unit)
                }

                override fun onScheduleCreateResponse(success: Boolean) {
                    subscriber.onNext(Unit)
                }

                override fun onScheduleDeleteResponse(success: Boolean) {
                    subscriber.onNext(Unit)
                }

                override fun onScheduleEditResponse(success: Boolean) {
                    subscriber.onNext(Unit)
                }
            }
            cloudServices.scheduleManager.addListener(listener)
            subscriber.setCancellable {
                cloudServices.scheduleManager.removeListener(listener)
            }
        })
    }

    /**
     * Callbacks for locations being added or removed; instances are registered with the group
     * manager through addLocationUpdateListener.
     */
    interface LocationUpdateListener {
        fun onLocationWasAdded(location: Location)
        fun onLocationWasRemoved(location: Location)
    }

    /**
     * The message handler receives an instance through setDeviceRequiresOTAListener and is given
     * the id of the device that needs an update.
     */
    interface OnDeviceRequiresOTAListener {
        fun onDeviceRequiresOTA(id: LUID)
    }

}
