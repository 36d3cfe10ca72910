package com.qualeno.core.sim

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

internal class RectangleAnimationSetter(private val device: SimDevice, private val rect: DeviceRect) : Consumer<Disposable> {

    // Cancels running animations in the rect and registers this one at its clamped origin
    override fun accept(animation: Disposable) {
        device.cancelAnimations(rect)
        // Negative coordinates clamp to 0, so a rect at x -2, y 3 registers at [3][0].
        device.animations[maxOf(0, rect.y)][maxOf(rect.x, 0)] = animation
    }
}
