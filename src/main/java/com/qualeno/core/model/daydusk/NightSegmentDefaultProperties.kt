/*
 * Fixed night defaults; the 30-minute fadeInDuration moves the fade-up time from 23:00 back to
 * 22:30.
 */
package com.qualeno.core.model.daydusk

class NightSegmentDefaultProperties : ISegmentDefaultProperties {
    override val brightness: Float = 0.03f
    override val kelvin: Int = 2500
    override val startTime: String = "23:00"
    override val fadeInDuration: Int? = 30
    override val tag: String = TAG

    companion object {
        val TAG = "nighttime"
    }
}
