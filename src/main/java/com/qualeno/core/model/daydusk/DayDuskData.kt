/*
 * Keeps four lighting segments (wake-up, day, evening, night) and works out which one is active at
 * a given minute of the day, and what brightness and kelvin to show then. The segments form a
 * cycle: next and previous wrap from night to wake-up, while the active segment is found by
 * sorting segments by start minute. getActiveColor takes the active segment and its successor,
 * picks an interpolation window, and blends brightness and kelvin linearly across it.
 * getActiveTransition reports the successor's target color and the minutes left until it starts.
 * update, put and resetSegmentData replace segments in place.
 */
package com.qualeno.core.model.daydusk

import com.qualeno.core.model.HSBKColor
import com.qualeno.core.util.WeekDay

import java.util.concurrent.TimeUnit

data class DayDuskData constructor(
    var wakeUpSegment: DayDuskSegment = DayDuskSegment(SegmentId.wakeUp),
    var daySegment: DayDuskSegment = DayDuskSegment(SegmentId.day),
    var eveningSegment: DayDuskSegment = DayDuskSegment(SegmentId.evening),
    var nightSegment: DayDuskSegment = DayDuskSegment(SegmentId.nightLight)
) {

    /**
     * Declared outside the constructor, so equals, hashCode, copy and the component functions all
     * ignore it.
     */
    var scheduleRepeatDays: HashSet<WeekDay> = HashSet()

    /**
     * Walks the fixed cycle backwards, so wake-up's predecessor is night whatever the configured
     * times are.
     */
    fun getPreviousSegment(segmentId: SegmentId): DayDuskSegment {
        return when (segmentId) {
            SegmentId.wakeUp -> nightSegment
            SegmentId.day -> wakeUpSegment
            SegmentId.evening -> daySegment
            SegmentId.nightLight -> eveningSegment
        }
    }

    fun getNextSegment(segmentId: SegmentId): DayDuskSegment {
        return when (segmentId) {
            SegmentId.wakeUp -> daySegment
            SegmentId.day -> eveningSegment
            SegmentId.evening -> nightSegment
            SegmentId.nightLight -> wakeUpSegment
        }
    }

    fun getSegmentTags(): List<String> {
        return allSegments.map {
            it.scheduleAPIKey
        }
    }

    /**
     * Rebuilt on every access in fixed id order, so it reflects segments reassigned later.
     */
    val allSegments: List<DayDuskSegment>
        get() = listOf(wakeUpSegment, daySegment, eveningSegment, nightSegment)

    override fun toString(): String = "" +
            wakeUpSegment.toString() + '\n' +
            daySegment.toString() + '\n' +
            eveningSegment.toString() +'\n'+
            nightSegment.toString()

    operator fun get(segmentId: SegmentId): DayDuskSegment {
        return when(segmentId){
            SegmentId.wakeUp -> wakeUpSegment
            SegmentId.day -> daySegment
            SegmentId.evening -> eveningSegment
            SegmentId.nightLight -> nightSegment
        }
    }

    /**
     * Pairs each segment in start order with the one before it and returns the earlier one when
     * time is in [earlier start, later start). With starts 360, 480, 1080 and 1320, time 500
     * returns day. Time 100 or 1400 matches no range and falls through to the latest segment,
     * night.
     */
    fun getActiveSegment(time: Int): DayDuskSegment {
        val seg = segmentsIn24TimeOrder()
        var lastSegment = seg.last()
        seg.forEach { segment ->
            val segTime = segment.getTimeInMins()
            if(time in lastSegment.getTimeInMins()..segTime-1)
                return lastSegment
            lastSegment = segment
        }
        return seg.last()
    }

    fun getActiveSegment(normalizedTime: Float): DayDuskSegment {
        // Scales a day fraction to minutes, so 0.5 becomes 720.
        val time = TimeUnit.DAYS.toMinutes(1).toFloat() * normalizedTime
        return getActiveSegment(time.toInt())
    }

    fun getActiveColor(time: Int): HSBKColor {
        val currSegment = getActiveSegment(time)
        val nextSegment= getNextSegment(currSegment.id)

        // With both ends disabled there is nothing to blend, so the current segment's values are
        // held.
        if(!currSegment.isEnabled && !nextSegment.isEnabled){
            return HSBKColor(0f,0f, currSegment.brightness,currSegment.kelvin.toInt())
        }
        var startTime = currSegment.getTimeInMins()
        var endTime = nextSegment.getTimeInMins()

        if(isInFadeDuration(time,nextSegment)){
           startTime = nextSegment.getTimeInMins()-(nextSegment.fadeInDuration ?: 0)
           endTime =  nextSegment.getTimeInMins()
        }else if(isInTurnOffDuration(time,currSegment,nextSegment)){
            startTime = nextSegment.getTimeInMins()-30
            endTime =  nextSegment.getTimeInMins()
        } else if(!currSegment.isEnabled){
            return HSBKColor(0f,0f, currSegment.brightness,currSegment.kelvin.toInt())
        }
        val percent =getSegmentProgress(time,startTime,endTime)

        // If the next segment has a fade-in but time is outside it, the target is the current
        // segment, so the difference is zero and the color stays flat.
        val targetSegment = getNextSegment(time,currSegment, nextSegment)
        // The progress values are magnitudes, and getActiveKelvin and getActiveBrightness add the
        // sign. For brightness 1.0 to 0.2 at 25%, 0.8 * 0.25 = 0.2, and 1.0 - 0.2 gives 0.8.
        val kelvinProgress = getKelvinProgress(currSegment.kelvin.toInt() - targetSegment.kelvin.toInt(),percent)
        val brightnessProgress = getBrightnessProgress(currSegment.brightness - targetSegment.brightness,percent)


        return HSBKColor(0f,0f, getActiveBrightness(brightnessProgress,currSegment,targetSegment),getActiveKelvin(kelvinProgress,currSegment,targetSegment))
    }

    // Fraction of the way from startTime to endTime, wrapping past midnight when needed
    internal fun getSegmentProgress(time: Int, startTime: Int, endTime: Int): Float {
        // With start 1320, end 360 and time 60, finish becomes 1800 and current becomes 1500,
        // giving 180 / 480 = 0.375.
        var currentTime = time
        var finishTime = endTime
        if (startTime > finishTime) {
            finishTime = (TimeUnit.DAYS.toMinutes(1) + finishTime).toInt()
            if (currentTime < startTime) {
                currentTime = (TimeUnit.DAYS.toMinutes(1) + currentTime).toInt()
            }
        }
        return (currentTime - startTime) / (finishTime.toFloat() - startTime)
    }

    private fun getNextSegment(time: Int, currSegment: DayDuskSegment, nextSegment: DayDuskSegment): DayDuskSegment {
        nextSegment.fadeInDuration?.let {
            return if(isInFadeDuration(time,nextSegment)) nextSegment else currSegment
        }
        return nextSegment
    }

    /**
     * The scaled float is truncated toward zero when converted back to Int.
     */
    private fun getKelvinProgress(kelvin: Int, percent: Float): Int =
        getBrightnessProgress(kelvin.toFloat(),percent).toInt()

    private fun getBrightnessProgress(brightness: Float, percent: Float): Float {
        val diff = brightness * percent
        return if(diff < 0)
            diff * -1
        else
            diff
    }

    private fun getActiveKelvin(kelvinProgress:Int, currSegment: DayDuskSegment, nextSegment: DayDuskSegment): Int {
        return if(currSegment.kelvin > nextSegment.kelvin){
           (currSegment.kelvin.toInt() - kelvinProgress)
        }else{
          (currSegment.kelvin.toInt() + kelvinProgress)
        }
    }

    private fun getActiveBrightness(brightnessProgress:Float, currSegment: DayDuskSegment, nextSegment: DayDuskSegment): Float {
        return if(currSegment.brightness > nextSegment.brightness){
            (currSegment.brightness - brightnessProgress)
        }else{
            (currSegment.brightness + brightnessProgress)
        }
    }

    /**
     * Counts minutes until the next start modulo 1440, so the result is never negative. With next
     * at 360 and time 340 it gives 20, which is true. With time 1350 it gives (-990 + 1440) % 1440
     * = 450, which is false.
     */
    private fun isInTurnOffDuration(time: Int,currSegment: DayDuskSegment,nextSegment: DayDuskSegment) =
        if(!currSegment.isEnabled || !nextSegment.isEnabled) ((nextSegment.getTimeInMins() - time) % TimeUnit.DAYS.toMinutes(1).toInt() + TimeUnit.DAYS.toMinutes(1).toInt()) % TimeUnit.DAYS.toMinutes(1).toInt() < 30 else false

    /**
     * A null fade-in yields false. Otherwise both ends are exclusive, with no wrap, so next at 420
     * with fade 30 matches minutes 391 to 419.
     */
    private fun isInFadeDuration(time: Int,nextSegment: DayDuskSegment) : Boolean{
        var isInFadeDuration = false
        nextSegment.fadeInDuration?.let { fade ->
            isInFadeDuration = time > nextSegment.getTimeInMins() - fade && time < nextSegment.getTimeInMins()
        }
        return isInFadeDuration
    }

    /**
     * Picks the slot by the segment's own id, replacing whatever object held it.
     */
    fun update(segment: DayDuskSegment) {
        when (segment.id) {
            SegmentId.wakeUp -> wakeUpSegment = segment
            SegmentId.day -> daySegment = segment
            SegmentId.evening -> eveningSegment = segment
            SegmentId.nightLight -> nightSegment = segment
        }
    }

    /**
     * Assigns references, so this instance then shares segment objects and the repeat-day set with
     * updatedData.
     */
    fun put(updatedData: DayDuskData) {
        wakeUpSegment = updatedData.wakeUpSegment
        daySegment = updatedData.daySegment
        eveningSegment = updatedData.eveningSegment
        nightSegment = updatedData.nightSegment
        scheduleRepeatDays = updatedData.scheduleRepeatDays
    }

    /**
     * Compares only the four segments, matching the fields hashCode combines, so equal instances
     * hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if(other is DayDuskData){
            if(wakeUpSegment.equals(other.wakeUpSegment) && daySegment.equals(other.daySegment) && eveningSegment.equals(other.eveningSegment)
                && nightSegment.equals(other.nightSegment) )
                 return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = wakeUpSegment.hashCode()
        result = 31 * result + daySegment.hashCode()
        result = 31 * result + eveningSegment.hashCode()
        result = 31 * result + nightSegment.hashCode()
        return result
    }


    /**
     * scheduleRepeatDays is left untouched.
     */
    fun resetSegmentData(){
        wakeUpSegment = DayDuskSegment(SegmentId.wakeUp)
        daySegment = DayDuskSegment(SegmentId.day)
        eveningSegment = DayDuskSegment(SegmentId.evening)
        nightSegment = DayDuskSegment(SegmentId.nightLight)
    }

    /**
     * sortedBy is stable, so segments with equal start minutes keep wake-up, day, evening, night
     * order.
     */
    fun segmentsIn24TimeOrder(): List<DayDuskSegment> = allSegments.sortedBy { segment ->
        segment.getTimeInMins()
    }

    fun getActiveTransition(time: Int): Pair<HSBKColor, Int>? {
        val currSegment = getActiveSegment(time)
        val nextSegment= getNextSegment(currSegment.id)
        val hsbkColor : HSBKColor
        // A transition is reported only when brightness actually changes, and when the next
        // segment either has no fade-in or time is inside that fade. The current segment must also
        // be enabled, or time must be inside a fade or turn-off window.
        if((currSegment.isEnabled || isInFadeDuration(time,nextSegment) || isInTurnOffDuration(time,currSegment,nextSegment))
            && currSegment.brightness != nextSegment.brightness
            && (nextSegment.fadeInDuration == null || isInFadeDuration(time,nextSegment)))
         {
            hsbkColor = HSBKColor(0f,0f, nextSegment.brightness,nextSegment.kelvin)
            // The second value is the plain difference between the next start minute and time.
            return Pair(hsbkColor,nextSegment.getTimeInMins() - time)
        }
        return null
    }

    companion object {

        const val TAG: String = "daydusk"
        /**
         * Returns a new defaults object on each call, chosen by id.
         */
        fun getDefaultPropertiesFor(id: SegmentId): ISegmentDefaultProperties {
            return when (id) {
                SegmentId.wakeUp -> WakeupSegmentDefaultProperties()
                SegmentId.day -> DaySegmentDefaultProperties()
                SegmentId.evening -> EveningSegmentDefaultProperties()
                SegmentId.nightLight -> NightSegmentDefaultProperties()
            }
        }

        /**
         * Matches the four segment slots held by each instance.
         */
        fun getSegmentCount() = 4
    }
}
