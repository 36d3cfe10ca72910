/*
 * A property delegate that stores a value and calls notifyPropertyChanged with the given field id
 * only when an assignment changes it by equals.
 */
package com.qualeno.app.dashboard

import android.databinding.BaseObservable

import kotlin.reflect.KProperty

class DataBindableObservableProperty<T>(
		private var value: T,
		private val observable: BaseObservable,
		private val fieldId: Int
) {
	operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
	operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
		if (value != this.value) {
			this.value = value
			observable.notifyPropertyChanged(fieldId)
		}
	}
}
