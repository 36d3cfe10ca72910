/*
 * Fixed day-segment defaults; ScheduleSegmentConvertor matches schedules by looking for TAG among
 * their tags.
 */
package com.qualeno.core.model.daydusk

class DaySegmentDefaultProperties : ISegmentDefaultProperties {
    override val startTime: String = "08:00"
    override val brightness: Float = 0.9f
    override val kelvin: Int = 3500
    override val fadeInDuration: Int? = null
    override val tag: String = TAG

    companion object {
        val TAG = "day"
    }
}
