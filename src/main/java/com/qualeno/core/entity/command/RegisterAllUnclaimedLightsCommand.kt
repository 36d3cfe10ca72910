/*
 * Registers every light on the client that has no owner, running one RegisterLightCommand per
 * light and merging their results into a single Flowable. Each light first gets its own
 * subscription to getClaimInfo, so the target location and group are read from the client's state
 * at that moment.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.Client
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class RegisterAllUnclaimedLightsCommand (val client: Client,
                                        val locationId: LUID?,
                                        private val defaultLocationName: String,
                                        private val defaultGroupName: String,
                                        val ioScheduler: Scheduler = Schedulers.io()): ReactiveCommand() {
    override fun create(): Flowable<ObservableResult> {

        // The unowned lights are taken as a list once, when create() runs.
        return client.allLights.filterNot { it.hasAnOwner }.let {
            // Results are merged as each registration completes, so their order need not match the
            // light list.
            Flowable.fromIterable(it).flatMap {light ->
                getClaimInfo().flatMap { info ->
                    RegisterLightCommand(client, light, info.locationId, info.locationName, info.groupId, info.groupName, light.name ?: "", ioScheduler).createSingle()
                }.toFlowable()
            }
        }
    }

    /**
     * Uses the requested location and its first group when one is given,
     * otherwise the first location outside the current network.
     */
    internal fun getClaimInfo(): Single<ClaimInfo> {
        return Single.create { emitter ->
            var locationId: LUID? = null
            var locationName: String = defaultLocationName
            var groupId: LUID? = null
            var groupName: String? = defaultGroupName

            val locations = client.locationsWithoutCurrentNetwork()

            // LUID.NULL counts as no location. If getLocation returns null, everything stays at
            // the defaults and the fallback branch is not tried.
            if (this.locationId != null && this.locationId != LUID.NULL) {
                client.getLocation(this.locationId)?.let {
                    locationId = it.id
                    locationName = it.name ?: defaultLocationName

                    // A location with no groups makes first() throw, and Single.create turns that
                    // into an error for this light.
                    it.groups.first().let {
                        groupId = it.id
                        groupName = it.name
                    }
                }
            }else{
                // In this branch groupId stays null and only the location is chosen.
                if (locations.isEmpty()){
                    locationId = null
                }else{
                    locationId = locations.first().id
                    locationName = locations.first().name?: defaultLocationName
                }
            }

            // A null group name from the location falls back to defaultGroupName here.
            emitter.onSuccess(ClaimInfo(locationId, locationName, groupId, groupName ?: defaultGroupName))
        }
    }

    data class ClaimInfo(val locationId: LUID?,
                         val locationName: String,
                         val groupId: LUID?,
                         val groupName: String)
}
