/*
 * Fixed evening defaults; the null fadeInDuration makes fade-up minutes equal the plain start
 * minutes.
 */
package com.qualeno.core.model.daydusk

class EveningSegmentDefaultProperties : ISegmentDefaultProperties {
    override val startTime: String = "18:00"
    override val brightness: Float = 0.8f
    override val kelvin: Int = 2750
    override val fadeInDuration: Int? = null
    override val tag: String = TAG

    companion object {
        val TAG = "evening"
    }
}
