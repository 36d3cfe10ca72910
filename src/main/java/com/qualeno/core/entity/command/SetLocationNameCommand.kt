/*
 * Renames a location by sending an UpdateLocationCommand with the location's id and the new name
 * to each reachable light in it, merging the results. No light is contacted if none is reachable.
 */
package com.qualeno.core.entity.command

import com.qualeno.core.entity.Location
import com.qualeno.core.transport.rx.ObservableResult

import io.reactivex.Flowable

class SetLocationNameCommand @JvmOverloads constructor(val location: Location,
                             val name: String,
                             val acknowledge: Boolean = false,
                             val requireResponse: Boolean = true) : ReactiveCommand() {


    override fun create(): io.reactivex.Flowable<com.qualeno.core.transport.rx.ObservableResult> {
        return location.lights.filter { it.reachability.isReachable }.map { light ->
            UpdateLocationCommand(light, location.id, name, acknowledge, requireResponse).create()
        }.let { Flowable.merge(it) }
    }
}
