/*
 * Backs a delegated property with a stored value and tells the given BaseObservable, by bindingId,
 * whenever an assignment actually changes it.
 */
package com.qualeno.app.dashboard

import android.databinding.BaseObservable

import kotlin.reflect.KProperty

class OptionalDataBindableObservableProperty<T : Any?>(
        private var value: T,
        private val observable: BaseObservable,
        private val bindingId: Int)
{
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T =
        value
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // The check uses equals, so setting an equal value, or null over null, sends no
        // notification.
        if (value != this.value) {
            this.value = value
            observable.notifyPropertyChanged(bindingId)
        }
    }
}
