/*
 * Holds one lighting segment's editable settings, seeded at construction from the defaults that
 * DayDuskData.getDefaultPropertiesFor returns for its id. The start time is kept as "HH:mm" text
 * and parsed on demand into a Date or a minute count. Brightness reads as 0 while the segment is
 * disabled, but the stored level is kept for when it is re-enabled. The top-level parseTimeString
 * builds a Calendar that holds only an hour and a minute.
 */
package com.qualeno.core.model.daydusk

import com.qualeno.core.entity.Entity
import com.qualeno.core.entity.LUID
import com.qualeno.core.util.TimeUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DayDuskSegment(val id: SegmentId) {

    var scheduleId: LUID? = null
    /**
     * Must stay declared above the properties that read it, because Kotlin runs property
     * initialisers in order.
     */
    val defaultValues: ISegmentDefaultProperties = DayDuskData.getDefaultPropertiesFor(id)
    var target: Entity? = null
    var startTime: String = defaultValues.startTime
    var isEnabled: Boolean = true
    var kelvin = defaultValues.kelvin

    /**
     * Also true when kelvin was set explicitly to a value equal to the default.
     */
    fun usingDefaultKelvin(): Boolean {
        return kelvin == defaultValues.kelvin
    }

    private var storedBrightness: Float = defaultValues.brightness
    /**
     * The setter always writes storedBrightness, even while disabled.
     */
    var brightness: Float
        get() = if (!isEnabled) {
            0f
        } else {
            storedBrightness
        }
        set(value) {
            storedBrightness = value
        }
    var fadeInDuration: Int? = defaultValues.fadeInDuration
    var scheduleAPIKey: String = defaultValues.tag

    /**
     * Reads storedBrightness so that a disabled segment's level survives in the clone.
     */
    fun copy(): DayDuskSegment {
        val segmentClone = DayDuskSegment(id)
        segmentClone.target = target
        segmentClone.kelvin = kelvin
        segmentClone.brightness = storedBrightness
        segmentClone.scheduleId = scheduleId
        segmentClone.startTime = startTime
        segmentClone.isEnabled = this.isEnabled
        segmentClone.scheduleAPIKey = this.scheduleAPIKey
        return segmentClone
    }

    /**
     * Throws ParseException when startTime cannot be parsed.
     */
    val time: Date
        get() {
            val format = SimpleDateFormat("kk:mm")
            return format.parse(startTime)
        }

    /**
     * When isFadeUp is set, fadeInDuration is subtracted, with null counting as 0. For example, a
     * minute value of 1380 with a fade of 30 gives 1350. The result is not wrapped.
     */
    fun getTimeInMins(isFadeUp: Boolean = false): Int {
        val calendar = Calendar.getInstance()
        val formatter = SimpleDateFormat("HH:mm")
        calendar.time = formatter.parse(startTime)

        val mins = TimeUtil.getTimeInMinutes(calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])
        return if (isFadeUp) mins - (fadeInDuration ?: 0) else mins
    }

    /**
     * Calls getTimeInMins, so a malformed startTime makes this throw.
     */
    override fun toString(): String {
        return id.toString() + " " + startTime + " " + isEnabled + " " + this.getTimeInMins()
    }
}

/**
 * Text with no ':' returns the cleared Calendar. A non-numeric part throws NumberFormatException.
 * For example, "7:05" sets the hour to 7 and the minute to 5.
 */
fun String.parseTimeString(): Calendar {
    val calendar = Calendar.getInstance()
    // Clear all fields so only the parsed hour and minute are set.
    calendar.clear()

    val idx = this.indexOf(':')
    if (idx != -1) {
        val hourStr = this.substring(0, idx)
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourStr))

        // Takes everything after the first colon, so "07:30:15" fails to parse.
        val minuteStr = this.substring(idx + 1, this.length)
        calendar.set(Calendar.MINUTE, Integer.parseInt(minuteStr))
    }
    return calendar
}
