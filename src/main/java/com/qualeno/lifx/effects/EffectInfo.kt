package com.qualeno.lifx.effects

import com.qualeno.core.entity.Light
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState

import io.reactivex.disposables.Disposable

/**
 * This class is used to keep track of effect information.
 */

data class EffectInfo(
    val effect: ReactiveEffect,
    val originalState: Map<Light, Pair<PowerState, List<HSBKColor>>>,
    val disposable: Disposable
)
