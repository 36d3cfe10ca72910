/*
 * Treats MIXED power as on, like ON; any other state counts as off.
 */
@file:JvmName("LightExtensionsKt")

package com.qualeno.extensions

import com.qualeno.core.model.PowerState

fun PowerState.isOn(): Boolean {
    return this == PowerState.ON || this == PowerState.MIXED
}
