/*
 * Turns listener callbacks on lights, light collections and locations into RxJava Observables.
 * Each subscription registers its own listener when it subscribes and removes it through
 * setCancellable when disposed, so two subscribers mean two listeners. Only changes made after
 * subscribing arrive; nothing is emitted for existing state.
 */
package com.qualeno.app.dashboard

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightCollection
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.Location
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.entity.Group

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

fun LightTarget.bindListenerToObservable(): Observable<LightTargetChangeNotification> {
	val observable = Observable.create(ObservableOnSubscribe<LightTargetChangeNotification> { subscriber ->
		val listener = object : Light.LightListener {
			// Each property change is forwarded as one notification carrying the key, the old and
			// new values, and the source.
			override fun onPropertyChanged(target: Light, key: String, oldValue: Any?, value: Any?, source: PropertySource) {
				subscriber.onNext(LightTargetChangeNotification(target, key, oldValue, value, source))
			}
		}
		addListener(listener)
		subscriber.setCancellable {
			removeListener(listener)
		}
	})
	return observable
}

fun LightTarget.lightTargetChanges() = bindListenerToObservable()

fun LightCollection.bindLightCollectionChanges(): Observable<LightAddedRemovedEvent> {
	val observable = Observable.create(ObservableOnSubscribe<LightAddedRemovedEvent> { emitter ->
		val listener = object : LightCollection.LightCollectionListener {
			// A removal emits added=false and an addition emits added=true; the color, power and
			// reachable-count callbacks emit nothing.
			override fun onLightRemoved(lightCollection: LightCollection, light: Light) =
					emitter.onNext(LightAddedRemovedEvent(light, false))

			override fun onLightAdded(lightCollection: LightCollection, light: Light) =
					emitter.onNext(LightAddedRemovedEvent(light, true))

			override fun onColorChanged(lightCollection: LightCollection, color: HSBKColor) {
			}

			override fun onPowerStateChanged(lightCollection: LightCollection, powerState: PowerState) {
			}

			override fun onReachableCountChanged(lightCollection: LightCollection, reachableCount: Int) {
			}
		}
		addListener(listener)
		emitter.setCancellable { removeListener(listener) }
	})
	return observable
}

fun Location.bindGroupChanges(): Observable<GroupAddedRemovedEvent> {
	val observable = Observable.create(ObservableOnSubscribe<GroupAddedRemovedEvent> { emitter ->
		val listener = object : Location.LocationListener {
			// Name updates are dropped; only group additions (true) and removals (false) are
			// emitted.
			override fun onNameWasUpdated(location: Location, name: String?) {
			}

			override fun onGroupWasAdded(location: Location, group: Group) =
					emitter.onNext(GroupAddedRemovedEvent(group, true))

			override fun onGroupWasRemoved(location: Location, group: Group) =
					emitter.onNext(GroupAddedRemovedEvent(group, false))
		}
		addListener(listener)
		emitter.setCancellable { removeListener(listener) }
	})
	return observable
}
