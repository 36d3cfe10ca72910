/*
 * Fixed wake-up defaults; the 30-minute fadeInDuration moves the fade-up time from 07:00 back to
 * 06:30.
 */
package com.qualeno.core.model.daydusk

class WakeupSegmentDefaultProperties : ISegmentDefaultProperties {
    override val startTime: String = "07:00"
    override val brightness: Float = 0.8f
    override val kelvin: Int = 4000
    override val fadeInDuration: Int? = 30
    override val tag: String = TAG

    companion object {
        val TAG = "wakeup"
    }
}
