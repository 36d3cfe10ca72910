/*
 * Turns LightCollection listener callbacks into an RxJava Observable that emits Unit whenever a
 * light is added or removed. Each subscriber registers its own listener, and disposing the
 * subscription unregisters that listener.
 */
package com.qualeno.app.dashboard.item

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightCollection
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import io.reactivex.Observable
import io.reactivex.functions.Cancellable

// Emits whenever a light is added to or removed from the collection
fun LightCollection.bindLightCountChanges(): Observable<Unit> = Observable.create {
    val listener = object : LightCollection.LightCollectionListener {
        override fun onLightAdded(lightCollection: LightCollection, light: Light) {
            it.onNext(Unit)
        }

        override fun onLightRemoved(lightCollection: LightCollection, light: Light) {
            it.onNext(Unit)
        }

        // Color, power and reachability callbacks deliberately emit nothing, because only changes
        // in membership matter here.
        override fun onColorChanged(lightCollection: LightCollection, color: HSBKColor) {
        }

        override fun onPowerStateChanged(lightCollection: LightCollection, powerState: PowerState) {
        }

        override fun onReachableCountChanged(lightCollection: LightCollection, reachableCount: Int) {
        }
    }

    this.addListener(listener)

    // Removing the listener on dispose stops the collection from holding the emitter after the
    // subscriber's disposables are cleared.
    it.setCancellable(Cancellable {
        this.removeListener(listener)
    })
}
