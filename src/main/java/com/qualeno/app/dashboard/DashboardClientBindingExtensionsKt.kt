/*
 * Builds the dashboard's collapsible sections and keeps them in step with live data. Each
 * addAndWatch function builds a HeaderItem (one per module for remote content) and fills it from
 * the current state. It then adds the header to the DashboardAdapter, subscribes to a change
 * source, and returns the Disposable the caller must dispose to stop updates. Light and group
 * sections insert each new entry at its sorted position by binary search on display name, and
 * remove entries by identity. Scenes, schedules and remote content instead diff the full current
 * list against the shown items on each signal, and scenes and schedules also poll their client
 * every 120 seconds.
 */
package com.qualeno.app.dashboard

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import com.qualeno.app.controller.IFavouriteManager
import com.qualeno.app.dashboard.item.HeaderItem
import com.qualeno.app.dashboard.item.IntegrationItem
import com.qualeno.app.dashboard.item.LightGroupItem
import com.qualeno.app.dashboard.item.LightItem
import com.qualeno.app.dashboard.item.LightTargetGroup
import com.qualeno.app.dashboard.item.RemoteContentItem
import com.qualeno.app.dashboard.item.SceneItem
import com.qualeno.app.dashboard.item.ScheduleItem
import com.qualeno.app.edit.NestActivity
import com.qualeno.app.util.DisplayUtil
import com.qualeno.core.Client
import com.qualeno.core.ISceneClient
import com.qualeno.core.IScheduleClient
import com.qualeno.core.cloud.CloudContentManager
import com.qualeno.core.cloud.ICloudContentManager
import com.qualeno.core.cloud.remotecontent.RemoteModule
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Group
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightCollection
import com.qualeno.core.entity.LightEntity
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.Location
import com.qualeno.core.entity.scenes.Scene
import com.qualeno.core.entity.scenes.SceneManager
import com.qualeno.core.entity.scheduling.Schedule
import com.qualeno.core.entity.scheduling.ScheduleManager
import com.qualeno.core.extensions.captureIn
import com.qualeno.lifx.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * Returns a predicate rather than a value so it can be passed straight to any(). A light matches
 * only when it is reachable over LAN, has no owner, and supports the V2 grouping capability.
 */
private fun shouldTriggerCloudClaimDialog(): (Light) -> Boolean = {
        light -> light.reachability.isReachableViaLAN && !light.hasAnOwner && light.hasSupport(DeviceCapabilities.FEATURE_V2_GROUPING)
}

/**
 * A null or empty name falls back to DisplayUtil, so sorting and the binary searches below compare
 * a real string for every entity.
 */
fun LightEntity.displayName(context: Context): String {
    val name = this.name
    return if (name.isNullOrEmpty()) {
        DisplayUtil.getEntityDisplayName(context, this)
    } else {
        name
    }
}

/**
 * Turns a binarySearchBy result into an insertion index. A miss returns -(insertionPoint)-1, so
 * adding 1 and taking abs gives the insertion point: -3 becomes 2. A hit at index i gives i+1,
 * placing the new entry just after the equal name.
 */
fun Int.absIncremented(): Int = Math.abs(this + 1)

/**
 * Favourites appear in the order getFavouriteNames returns them, not sorted. The local
 * addFavourite helper is shared by the initial fill and the change subscription.
 */
fun DashboardAdapter.addAndWatchFavorites(favouriteManager: IFavouriteManager, client: Client, locationId: LUID, context: Context, mainActivity: HostFunctionality, persistenceKey: String, expanded: Boolean): Disposable {
    val favouriteIds = favouriteManager.getFavouriteNames(context)

    fun addFavourite(headerItem: HeaderItem<BindableDashboardItem>, id: String) {
        // Entities of any other type match no branch, so that id is skipped and adds nothing to
        // the header.
        val target = client.getEntity(LUID(id))
        when (target) {
            is Light -> headerItem.addItem(LightItem(mainActivity, context, target))
            is Group -> headerItem.addItem(LightItem(mainActivity, context, target))
            is Location -> headerItem.addItem(LightItem(mainActivity, context, target))
            is Scene -> headerItem.addItem(SceneItem(mainActivity, context, target, locationId))
        }
    }

    val favouritesHeaderItem = HeaderItem<BindableDashboardItem>(context, persistenceKey, R.string.favourites_group, expanded = expanded)
    for (id in favouriteIds) {
        addFavourite(favouritesHeaderItem, id)
    }
    addHeaderItem(favouritesHeaderItem)

    // Added favourites are appended at the end of the header, since addItem gets no index here.
    val disposable = favouriteManager.favouritesChanges.subscribe {
        if (it.isAdded) {
            addFavourite(favouritesHeaderItem, it.id)
        } else {
            // Items are matched by an itemId equal to the LUID's hashCode widened to Long. When no
            // item matches, the event is ignored through the early return.
            val itemToRemove = LUID(it.id).hashCode().toLong()
            val actualItemToRemove = favouritesHeaderItem.findItem { g -> g.itemId == itemToRemove } ?: return@subscribe
            favouritesHeaderItem.removeItem(actualItemToRemove)
        }
    }

    return disposable
}

fun DashboardAdapter.addAndWatchLocationGroups(location: Location, context: Context, mainActivity: HostFunctionality, persistenceKey: String, expanded: Boolean): Disposable {
    // The "all groups" entry sits at index 0 and the groups follow, sorted by display name. The
    // binary search in the subscription relies on exactly this layout.
    val groupsHeaderItem = HeaderItem<BindableDashboardItem>(context, persistenceKey, R.string.groups_group, expanded = expanded, visibleLimit = 1)
    groupsHeaderItem.addItem(LightGroupItem(mainActivity, context, location, context.resources.getString(R.string.all_groups)))
    for (group in location.groups.sortedBy { it.displayName(context) }) {
        groupsHeaderItem.addItem(LightGroupItem(mainActivity, context, group))
    }
    addHeaderItem(groupsHeaderItem)

    // Each event carries one group and an added flag. Adds are placed by binary search over the
    // items after index 0, and removals look the group up by reference.
    val disposable = location.bindGroupChanges().subscribe { event ->
        if (event.added) {
            // The first item is the "all groups" entry, so the search starts after it
            groupsHeaderItem.addItem(LightItem(mainActivity, context, event.group), (groupsHeaderItem.items.binarySearchBy(event.group.displayName(context), 1) { (it as LightTargetGroup).lightEntity.displayName(context) }.absIncremented()))
        } else {
            // Matching uses reference identity (===) on the entity, so only the very Group
            // instance the location reported is removed. If it is not found, nothing happens.
            val actualItemToRemove: LightTargetGroup = (groupsHeaderItem.findItem { g ->
                (g as LightTargetGroup).lightEntity === event.group
            } as LightTargetGroup?) ?: return@subscribe
            groupsHeaderItem.removeItem(actualItemToRemove)
        }
    }

    return disposable
}

fun DashboardAdapter.addAndWatchLocationLights(location: Location, context: Context, mainActivity: HostFunctionality, persistenceKey: String, expanded: Boolean): Disposable {
    val lightsHeaderItem = HeaderItem<BindableDashboardItem>(context, persistenceKey, R.string.lights_group, expanded = expanded, visibleLimit = 1)
    lightsHeaderItem.addItem(LightGroupItem(mainActivity, context, location))
    // This computes the same key as displayName(context); the trailing ?: "" only satisfies the
    // nullable type. The order must match the selector used by the binary search below.
    for (light in location.lights.sortedBy { if (it.name.isNullOrEmpty()) DisplayUtil.getEntityDisplayName(context, it) else it.name ?: "" }) {
        lightsHeaderItem.addItem(LightItem(mainActivity, context, light))
    }
    addHeaderItem(lightsHeaderItem)

    // Lights are inserted after the whole-location entry at index 0, which the search skips.
    val disposable = location.lights.bindLightCollectionChanges().subscribe { event ->
        if (event.isAdded) {
            // The first item is the whole-location entry, so the search starts after it
            lightsHeaderItem.addItem(LightItem(mainActivity, context, event.light), (lightsHeaderItem.items.binarySearchBy(event.light.displayName(context), 1) { (it as LightTargetGroup).lightEntity.displayName(context) }.absIncremented()))
        } else {
            // Removal compares the item's light by reference with the event's light. A light that
            // is not shown is ignored.
            val actualItemToRemove: LightTargetGroup = (lightsHeaderItem.findItem { g ->
                (g as LightTargetGroup).light === event.light
            } as LightTargetGroup?) ?: return@subscribe
            lightsHeaderItem.removeItem(actualItemToRemove)
        }
    }

    return disposable
}

/**
 * Unlike the other builders, this takes the adapter as a parameter and has no leading summary
 * entry, so its binary search starts at index 0.
 */
fun bindDashboardClient(adapter: DashboardAdapter, lightsGroup: LightTarget, context: Context, mainActivity: HostFunctionality): Disposable {
    // The empty persistence key and includeSelf = false leave this header always expanded.
    val lightsHeaderItem = HeaderItem<BindableDashboardItem>(context, "", R.string.lights_group, expanded = true, includeSelf = false)
    for (light in lightsGroup.lights.sortedBy { if (it.name.isNullOrEmpty()) DisplayUtil.getEntityDisplayName(context, it) else it.name ?: "" }) {
        lightsHeaderItem.addItem(LightItem(mainActivity, context, light))
    }
    adapter.addHeaderItem(lightsHeaderItem)

    val disposable = lightsGroup.lights.bindLightCollectionChanges().subscribe { event ->
        if (event.isAdded) {
            // The search starts at 0 because every item in this header is a light sorted by
            // display name.
            lightsHeaderItem.addItem(LightItem(mainActivity, context, event.light), (lightsHeaderItem.items.binarySearchBy(event.light.displayName(context), 0) { (it as LightTargetGroup).lightEntity.displayName(context) }.absIncremented()))
        } else {
            val actualItemToRemove: LightTargetGroup = (lightsHeaderItem.findItem { g ->
                (g as LightTargetGroup).light === event.light
            } as LightTargetGroup?) ?: return@subscribe
            lightsHeaderItem.removeItem(actualItemToRemove)
        }
    }
    return disposable
}

/**
 * The guest group heads the section as an "all lights" entry, followed by the guest lights sorted
 * by display name.
 */
fun DashboardAdapter.addAndWatchGuestLights(guestGroup: Group, guestLights: LightCollection, context: Context, mainActivity: HostFunctionality, persistenceKey: String, expanded: Boolean): Disposable {
    val lightsHeaderItem = HeaderItem<BindableDashboardItem>(context, persistenceKey, R.string.guest_lights_group, expanded = expanded, visibleLimit = 1)
    lightsHeaderItem.addItem(LightGroupItem(mainActivity, context, guestGroup, context.resources.getString(R.string.all_lights)))
    for (light in guestLights.lights.sortedBy { it.displayName(context) }) {
        lightsHeaderItem.addItem(LightItem(mainActivity, context, light))
    }
    addHeaderItem(lightsHeaderItem)

    // dismiss() is called once if any current guest light satisfies the cloud claim predicate.
    if (guestLights.lights.any(shouldTriggerCloudClaimDialog())) {
        mainActivity.dismiss()
    }

    val disposable = guestLights.lights.bindLightCollectionChanges().subscribe { event ->
        if (event.isAdded) {
            // The first item is the "all lights" entry, so the search starts after it
            lightsHeaderItem.addItem(LightItem(mainActivity, context, event.light), (lightsHeaderItem.items.binarySearchBy(event.light.displayName(context), 1) { (it as LightTargetGroup).lightEntity.displayName(context) }.absIncremented()))
            // The single new light is wrapped in a list so the same predicate can be reused
            // through any().
            if (listOf(event.light).any(shouldTriggerCloudClaimDialog())) {
                mainActivity.dismiss()
            }
        } else {
            val actualItemToRemove: LightTargetGroup = (lightsHeaderItem.findItem { g ->
                (g as LightTargetGroup).light === event.light
            } as LightTargetGroup?) ?: return@subscribe
            lightsHeaderItem.removeItem(actualItemToRemove)
        }
    }
    return disposable
}

/**
 * This header has no leading summary entry, so inserts below search from index 0.
 */
fun DashboardAdapter.addAndWatchGuestGroups(location: Location, context: Context, mainActivity: HostFunctionality, persistenceKey: String, expanded: Boolean): Disposable {
    val groupsHeaderItem = HeaderItem<BindableDashboardItem>(context, persistenceKey, R.string.guest_groups_group, expanded = expanded)
    for (group in location.groups.sortedBy { it.displayName(context) }) {
        groupsHeaderItem.addItem(LightGroupItem(mainActivity, context, group))
    }
    addHeaderItem(groupsHeaderItem)

    val disposable = location.bindGroupChanges().subscribe { event ->
        if (event.added) {
            // With no leading entry, the binary search covers the whole list. For example, adding
            // "Den" to ["Attic", "Porch"] misses with -2, which absIncremented turns into index 1.
            groupsHeaderItem.addItem(LightItem(mainActivity, context, event.group), (groupsHeaderItem.items.binarySearchBy(event.group.displayName(context), 0) { (it as LightTargetGroup).lightEntity.displayName(context) }.absIncremented()))
        } else {
            val actualItemToRemove: LightTargetGroup = (groupsHeaderItem.findItem { g ->
                (g as LightTargetGroup).lightEntity === event.group
            } as LightTargetGroup?) ?: return@subscribe
            groupsHeaderItem.removeItem(actualItemToRemove)
        }
    }

    return disposable
}

/**
 * Scenes keep the order of client.scenes, unsorted. New scenes are later inserted at their index
 * in that same order.
 */
@Suppress("UNCHECKED_CAST")
fun DashboardAdapter.addAndWatchScenes(locationId: LUID, client: ISceneClient, context: Context, mainActivity: HostFunctionality, persistenceKey: String, expanded: Boolean): Disposable {
    // Scenes
    val scenesHeaderItem = HeaderItem<BindableDashboardItem>(context, persistenceKey, R.string.scenes_group, expanded = expanded)
    for (scene in client.scenes) {
        scenesHeaderItem.addItem(SceneItem(mainActivity, context, scene, locationId))
    }
    addHeaderItem(scenesHeaderItem)

    // Collects the poll timer and the listener subscription, so disposing the returned value stops
    // both.
    val compositeDisposable = CompositeDisposable()

    // interval(0, 120, SECONDS) fires at once and then every two minutes. Each tick asks the
    // client to load scenes and themes, passing the main-thread scheduler and the device's
    // language code.
    val timer = Observable.interval(0, 120, TimeUnit.SECONDS).subscribe {
        client.loadScenes(AndroidSchedulers.mainThread())
        client.loadThemes(AndroidSchedulers.mainThread(), Locale.getDefault().language)
    }
    timer.captureIn(compositeDisposable)

    // assume no collisions?
    val disposable = Observable.create<Unit> { subscriber ->
        val listener = object : SceneManager.OnSceneUpdatedListener {
            // Every callback emits Unit whatever the success flag is. The emission only signals
            // that client.scenes should be re-read in full.
            override fun onSceneEditResponse(success: Boolean) {
                subscriber.onNext(Unit)
            }

            override fun onSceneDeleteResponse(success: Boolean) {
                subscriber.onNext(Unit)
            }

            override fun onSceneCreateResponse(success: Boolean) {
                subscriber.onNext(Unit)
            }

            override fun onScenesUpdated() {
                subscriber.onNext(Unit)
            }

        }
        client.addSceneUpdateListener(listener)
        // Disposing the subscription runs this, which detaches the listener from the client.
        subscriber.setCancellable {
            client.removeSceneUpdateListener(listener)
        }
    }.observeOn(AndroidSchedulers.mainThread()).subscribe {
        val incomingScenes: Collection<Scene> = client.scenes
        // Keys use the scene id's hashCode as a Long, the same form compared against itemId below.
        // If two ids share a hash, associateBy keeps the later scene.
        val incomingScenesById = incomingScenes.associateBy { it.id.hashCode().toLong() }

        val addedOrUpdatedScenes = incomingScenesById.toMutableMap()

        // Each shown scene claims its match from the map. Matches are updated in place and shown
        // scenes missing from the client are removed. Whatever is left in the map afterwards is
        // new.
        for (existingScene in scenesHeaderItem.items as List<SceneItem>) {
            val matchingScene = addedOrUpdatedScenes.remove(existingScene.itemId)
            if (matchingScene != null) {
                existingScene.updateScene(matchingScene)
            } else {
                scenesHeaderItem.removeItem(existingScene)
            }
        }
        // New scenes are inserted in ascending order of their index in the incoming list. For
        // example, with incoming [A, B, C] and shown [A, C], B goes to index 1, giving [A, B, C].
        addedOrUpdatedScenes.values.map { Pair(incomingScenes.indexOf(it), it) }.sortedBy { it.first }.forEach {
            scenesHeaderItem.addItem(SceneItem(mainActivity, context, it.second, locationId), it.first)
        }
    }
    disposable.captureIn(compositeDisposable)

    return compositeDisposable
}

@Suppress("UNCHECKED_CAST")
fun DashboardAdapter.addAndWatchSchedules(client: IScheduleClient, context: Context, mainActivity: HostFunctionality, persistenceKey: String, expanded: Boolean): Disposable {
    val schedulesHeader = HeaderItem<BindableDashboardItem>(context, persistenceKey, R.string.schedules_group, expanded = expanded)
    // Sorts by minutes since midnight: 07:30 gives 7*60+30 = 450, which comes before 18:00 at
    // 1080.
    for (schedule in client.schedules.sortedBy { (it.getHours() * 60) + it.getMinutes() }) {
        val target = Schedule.getTargetName(schedule, client)
        schedulesHeader.addItem(ScheduleItem(mainActivity, context, schedule, target))
    }
    addHeaderItem(schedulesHeader)

    val compositeDisposable = CompositeDisposable()

    // Like the scenes timer, this fires immediately and then every 120 seconds, here reloading
    // only schedules.
    val timer = Observable.interval(0, 120, TimeUnit.SECONDS).subscribe {
        client.loadSchedules()
    }
    timer.captureIn(compositeDisposable)

    // assume no collisions?
    val disposable = Observable.create<Unit> { subscriber ->
        val listener = object : ScheduleManager.OnScheduleUpdatedListener {
            override fun onScheduleEditResponse(success: Boolean) {
                subscriber.onNext(Unit)
            }

            override fun onScheduleDeleteResponse(success: Boolean) {
                subscriber.onNext(Unit)
            }

            override fun onScheduleCreateResponse(success: Boolean) {
                subscriber.onNext(Unit)
            }

            override fun onSchedulesUpdated() {
                subscriber.onNext(Unit)
            }

        }
        client.addScheduleUpdateListener(listener)
        // Removes the listener when the returned disposable is disposed.
        subscriber.setCancellable {
            client.removeScheduleUpdateListener(listener)
        }
    }.observeOn(AndroidSchedulers.mainThread()).subscribe {
        // Uses the same minute-of-day sort as the initial fill, so the indices used for insertion
        // match the shown order.
        val incomingSchedules: List<Schedule> = client.schedules.sortedBy { (it.getHours() * 60) + it.getMinutes() }
        val incomingSchedulesById = incomingSchedules.associateBy {
            // A schedule with a null id gets a random key. It is unlikely to match any shown item,
            // so it is treated as new on every update.
            it.id?.hashCode()?.toLong() ?: Random().nextLong()
        }

        val addedOrUpdatedSchedules = incomingSchedulesById.toMutableMap()

        for (existingSchedule in schedulesHeader.items as List<ScheduleItem>) {
            val matchingScene = addedOrUpdatedSchedules.remove(existingSchedule.itemId)
            if (matchingScene != null) {
                existingSchedule.updateSchedule(matchingScene)
            } else {
                schedulesHeader.removeItem(existingSchedule)
            }
        }
        // The target name is resolved again for each new schedule through Schedule.getTargetName,
        // as in the initial fill.
        addedOrUpdatedSchedules.values.map { Pair(incomingSchedules.indexOf(it), it) }.sortedBy { it.first }.forEach {
            schedulesHeader.addItem(ScheduleItem(mainActivity, context, it.second, Schedule.getTargetName(it.second, client)), it.first)
        }
    }
    disposable.captureIn(compositeDisposable)

    return compositeDisposable
}

@Suppress("UNCHECKED_CAST")
fun DashboardAdapter.addAndWatchRemoteContent(remoteContentManager: ICloudContentManager, context: Context, mainActivity: HostFunctionality, savedInstanceState: Bundle?, prefs: SharedPreferences): Disposable {
    // Maps each module id to its header, so later updates can find, diff or drop the header for
    // that module.
    val remoteHeaders = mutableMapOf<String, HeaderItem<BindableDashboardItem>>()
    for (module in remoteContentManager.remoteContent) {
        // The module title serves both as the header's persistence key and as the key for the
        // expanded-state lookup, together with any saved instance state.
        val isExpanded = prefs.isExperimentalGridEnabled(module.title, savedInstanceState)
        val module1 = HeaderItem<BindableDashboardItem>(context, module.title, expanded = isExpanded)
        for (item in module.items) {
            module1.addItem(RemoteContentItem(mainActivity, context, item.uuid, item.imagePath, item.label, item.linkUrl, item.message, item.isNew()))
        }
        remoteHeaders[module.id] = module1
        addHeaderItem(module1)
    }

    // assume no collisions?
    val disposable = Observable.create<Unit> { subscriber ->
        remoteContentManager.getRemoteContent(object : CloudContentManager.CloudContentListener {
            override fun cloudContentUpdated() {
                // Emissions are skipped once the subscriber is disposed. Each update triggers a
                // full re-read of remoteContent on the main thread.
                if (!subscriber.isDisposed) {
                    subscriber.onNext(Unit)
                }
            }
        })
    }.observeOn(AndroidSchedulers.mainThread()).subscribe {
        // New modules take their expanded state from the host's preferences, not from the prefs
        // argument used in the initial fill.
        val preferences = mainActivity.getPreferences()
        val incomingModules: List<RemoteModule> = remoteContentManager.remoteContent
        val incomingModulesById = incomingModules.associateBy { it.id }

        val addedOrUpdatedModules = incomingModulesById.toMutableMap()

        // Iterates over a copy because remoteHeaders is modified inside the loop when a module
        // disappears.
        for ((moduleId, existingModuleHeader) in remoteHeaders.toMap()) {
            val matchingModule = addedOrUpdatedModules.remove(moduleId)
            if (matchingModule != null) {
                // Items are keyed by the uuid's hashCode as a Long to compare with itemId,
                // mirroring the scenes diff.
                val incomingItemsById = matchingModule.items.associateBy { it.uuid.hashCode().toLong() }
                val addedOrUpdatedItems = incomingItemsById.toMutableMap()

                for (existingItem in existingModuleHeader.items as List<RemoteContentItem>) {
                    val matchingItem = addedOrUpdatedItems.remove(existingItem.itemId)
                    if (matchingItem != null) {
                        existingItem.updateFromItem(matchingItem)
                    } else {
                        existingModuleHeader.removeItem(existingItem)
                    }
                }
                // New items inside an existing module are appended at the end, not placed by their
                // position in the module.
                addedOrUpdatedItems.values.forEach {
                    existingModuleHeader.addItem(RemoteContentItem(mainActivity, context, it.uuid, it.imagePath, it.label, it.linkUrl, it.message, it.isNew()))
                }
            } else {
                remoteHeaders.remove(moduleId)
                // The whole header leaves the adapter when its module is no longer in
                // remoteContent.
                existingModuleHeader.removeFromAdapter()
            }
        }
        // Modules not seen before are built the same way as in the initial fill and added after
        // all existing headers.
        addedOrUpdatedModules.values.forEach { module ->
            val isExpanded = preferences.isExperimentalGridEnabled(module.title, savedInstanceState)
            val module1 = HeaderItem<BindableDashboardItem>(context, module.title, expanded = isExpanded)
            for (item in module.items) {
                module1.addItem(RemoteContentItem(mainActivity, context, item.uuid, item.imagePath, item.label, item.linkUrl, item.message, item.isNew()))
            }
            remoteHeaders[module.id] = module1
            addHeaderItem(module1)
        }
    }

    // Only the content listener subscription is returned, because this section has no poll timer.
    return disposable
}

/**
 * Builds a fixed list of seven integration entries with no change source, so nothing is returned
 * for disposal.
 */
fun DashboardAdapter.addIntegrations(hostFunctionalityBinder: HostFunctionalityImpl, context: Context, locationId: LUID, persistenceKey: String, expanded: Boolean) {
    val header = HeaderItem<BindableDashboardItem>(context, persistenceKey, R.string.integrations_group, expanded = expanded)
    // The Nest entry opens NestActivity inside the app, passing the location id as a string extra.
    header.addItem(IntegrationItem(hostFunctionalityBinder, context, R.drawable.integrations_nest, R.string.integrations_nest, "nest", Intent(context, NestActivity::class.java).putExtra(NestActivity.EXTRA_LOCATION, locationId.toString())))
    // This and the following entries open an external URL taken from string resources through
    // ACTION_VIEW.
    header.addItem(IntegrationItem(hostFunctionalityBinder, context, R.drawable.integrations_ifttt, R.string.integrations_ifttt, "ifttt", Intent(Intent.ACTION_VIEW, Uri.parse(context.resources.getString(R.string.ifttt_location_url)))))
    header.addItem(IntegrationItem(hostFunctionalityBinder, context, R.drawable.integrations_google_assistant, R.string.integrations_google_assistant, "googleassistant", Intent(Intent.ACTION_VIEW, Uri.parse(context.resources.getString(R.string.google_now_location_url)))))
    header.addItem(IntegrationItem(hostFunctionalityBinder, context, R.drawable.integrations_smart_things, R.string.integrations_smart_things, "smartthings", Intent(Intent.ACTION_VIEW, Uri.parse(context.resources.getString(R.string.smart_things_location_url)))))
    header.addItem(IntegrationItem(hostFunctionalityBinder, context, R.drawable.integrations_amazon_echo, R.string.integrations_amazon_echo, "amazonecho", Intent(Intent.ACTION_VIEW, Uri.parse(context.resources.getString(R.string.amazon_echo_location_url)))))
    header.addItem(IntegrationItem(hostFunctionalityBinder, context, R.drawable.integrations_logitech, R.string.integrations_logitech_harmony, "logitech", Intent(Intent.ACTION_VIEW, Uri.parse(context.resources.getString(R.string.logitech_harmony_location_url)))))
    header.addItem(IntegrationItem(hostFunctionalityBinder, context, R.drawable.integrations_more, R.string.more_integrations, "moreintegrations", Intent(Intent.ACTION_VIEW, Uri.parse(context.resources.getString(R.string.more_integrations_url)))))

    addHeaderItem(header)
}
