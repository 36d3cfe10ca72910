/*
 * Property delegate that stores a value and calls notifier with its key, the old value and the new
 * value when a set changes it.
 */
package com.qualeno.core.entity

import kotlin.reflect.KProperty

class ObservableProperty<T>(
    val key: String,
    val notifier: ((propertyKey: String, oldValue: Any?, newValue: Any?) -> Unit)?,
    private var field: T,
    val equalityComparison: ((value1: T, value2: T) -> Boolean)? = null
) {
    operator fun getValue(
        thisRef: Any?,
        property: KProperty<*>
    ): T {
        return field
    }

    operator fun setValue(
        thisRef: Any?,
        property: KProperty<*>,
        value: T
    ) {
        // A custom comparison that reports the values as equal suppresses notification. Otherwise
        // the values must also differ by != before the value is stored and notified.
        if (equalityComparison == null || !equalityComparison.invoke(field, value)) {
            if (value != field) {
                val oldValue = field
                field = value
                notifier?.invoke(key, oldValue, field)
            }
        }
    }
}
