package com.qualeno.core.sim

import io.reactivex.functions.Consumer

internal class PowerFactorConsumer(private val device: SimDevice, private val srcPower: Int, private val power: Int) : Consumer<Float> {

    // Moves the power level from srcPower towards power by the given factor
    override fun accept(t: Float) {
        // With srcPower 0, power 100 and t 0.5 this sets 50; toInt truncates.
        device.power = srcPower + ((power - srcPower) * t).toInt()
    }
}
