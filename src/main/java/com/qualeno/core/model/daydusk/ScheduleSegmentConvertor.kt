package com.qualeno.core.model.daydusk

import com.qualeno.core.entity.scheduling.Schedule
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

class ScheduleSegmentConvertor {
    /**
     * Shared by every conversion on this instance. "HH:mm" drops the date, so time arithmetic
     * wraps past midnight.
     */
    val timeFormat = SimpleDateFormat("HH:mm")

    /**
     * Segments with no tagged schedule keep their default values.
     */
    fun convertSchedules(schedules: List<Schedule>): DayDuskData {

        val wakeUp = DayDuskSegment(SegmentId.wakeUp)
        val day = DayDuskSegment(SegmentId.day)
        val evening = DayDuskSegment(SegmentId.evening)
        val nightLight = DayDuskSegment(SegmentId.nightLight)

        val wakeUpSchedule = getScheduleForTag(schedules, WakeupSegmentDefaultProperties.TAG)
        val daySchedule = getScheduleForTag(schedules, DaySegmentDefaultProperties.TAG)
        val eveningSchedule = getScheduleForTag(schedules, EveningSegmentDefaultProperties.TAG)
        val nightSchedule = getScheduleForTag(schedules, NightSegmentDefaultProperties.TAG)

        if (wakeUpSchedule != null) {
            initSegmentFromSchedule(wakeUp, wakeUpSchedule)
        }

        if (daySchedule != null) {
            initSegmentFromSchedule(day, daySchedule)
        }

        if (eveningSchedule != null) {
            initSegmentFromSchedule(evening, eveningSchedule)
        }

        if (nightSchedule != null) {
            initSegmentFromSchedule(nightLight, nightSchedule)
        }

        val resultData = DayDuskData(wakeUp, day, evening, nightLight)

        //Repeat days are taken from the wake up schedule
        if (wakeUpSchedule != null) {
            resultData.scheduleRepeatDays = wakeUpSchedule.days
        }
        return resultData
    }


    /**
     * Reverse of populateSchedule. Any field the schedule lacks keeps the segment's current value.
     */
    private fun initSegmentFromSchedule(segment: DayDuskSegment, schedule: Schedule) {
        // only set the timing details if the schedule has a time
        val scheduleStartTime = schedule.time
        // Enablement and start time are only read from schedules that have a time.
        if (scheduleStartTime != null) {
            //If schedule power is off, mark the segment as disabled
            if (schedule.power == "off") {
                segment.isEnabled = false
            } else {
                segment.isEnabled = schedule.isEnabled
            }

            //The schedule time is the start of the transition; the segment's start time is when the transition ends, so the duration is added.
            val startTime = getTimePlusDuration(scheduleStartTime, schedule.duration)

            segment.startTime = startTime
        }

        segment.scheduleId = schedule.id

        val scheduleBrightness = schedule.brightness
        if (scheduleBrightness != null) {
            segment.brightness = scheduleBrightness.toFloat()
        }

        val scheduleColor = schedule.color
        // "kelvin:2750" gives 2750. Other color formats leave kelvin unchanged. A non-numeric
        // value throws NumberFormatException.
        if (scheduleColor != null && scheduleColor.startsWith("kelvin:")) {
            val kelvin = scheduleColor.replace("kelvin:", "")
            segment.kelvin = Integer.parseInt(kelvin)
        }
    }

    private fun getTimePlusDurationMins(timeStr: String, durationMins: Int): String {
        return getTimePlusDuration(timeStr, durationMins * 60)
    }

    /**
     * Only hour and minute survive, so the result wraps: "23:50" plus 1200 seconds gives "00:10".
     * Negative durations move the time back.
     */
    private fun getTimePlusDuration(timeStr: String, durationSecs: Int): String {
        val d = timeFormat.parse(timeStr)
        val calendar = Calendar.getInstance()
        calendar.time = d
        calendar.add(Calendar.SECOND, durationSecs)
        val newTime = timeFormat.format(calendar.time)

        return newTime
    }

    //Start time of the transition into the target segment, as sent to the API.
    fun getTransitionStartTime(targetSegment: DayDuskSegment, previousSegment: DayDuskSegment): String {
        // both segments disabled: no transition
        if (!targetSegment.isEnabled && !previousSegment.isEnabled) {
            return targetSegment.startTime
        }

        // turning the light on or off starts 30 minutes before the segment start time
        if (!previousSegment.isEnabled && targetSegment.isEnabled || !targetSegment.isEnabled && previousSegment.isEnabled) {
            // e.g. a target at "18:00" gives "17:30".
            val startTime = getTimePlusDurationMins(targetSegment.startTime, -1 * 30)
            return startTime
        }

        val fadeInDurationValue = targetSegment.fadeInDuration
        if (fadeInDurationValue != null) {
            return getTimePlusDurationMins(targetSegment.startTime, -1 * fadeInDurationValue)
        }

        // No fade-in, so the transition starts with the previous segment, e.g. evening after day
        // starts at "08:00".
        return previousSegment.startTime
    }

    //Duration in minutes of the transition into the target segment
    fun getTransitionDuration(targetSegment: DayDuskSegment, previousSegment: DayDuskSegment): Int {
        // both segments disabled: no transition
        if (!targetSegment.isEnabled && !previousSegment.isEnabled) {
            return 0
        }

        // enabling and disabling a light is a 30 minute transition
        if (targetSegment.isEnabled && !previousSegment.isEnabled || !targetSegment.isEnabled && previousSegment.isEnabled) {
            return 30
        }

        val fadeInDurationValue = targetSegment.fadeInDuration
        if (fadeInDurationValue != null) {
            return fadeInDurationValue

        }
        //Calculate the difference between the time and the previous time
        return calculateDifferenceBetweenTimes(targetSegment.startTime, previousSegment.startTime)
    }


    /**
     * startTime1 minus startTime2 in minutes, wrapped into 0..1439. For example, ("07:00",
     * "23:00") gives 480 and equal times give 0.
     */
    fun calculateDifferenceBetweenTimes(startTime1: String, startTime2: String): Int {
        //Calculate the difference between the time and the previous time
        val startTimeDate = timeFormat.parse(startTime1)
        val endTimeDate = timeFormat.parse(startTime2)
        val difference = endTimeDate.time - startTimeDate.time
        val differenceMins = TimeUnit.MILLISECONDS.toMinutes(difference).toInt() * -1
        return if (differenceMins < 0) differenceMins + (24 * 60) else differenceMins

    }


    /**
     * The first schedule in list order that carries the tag wins. Returns null when none does.
     */
    fun getScheduleForTag(schedules: List<Schedule>, tag: String): Schedule? {
        for (schedule in schedules) {
            val tags = schedule.tags
            for (scheduleTag in tags) {
                if (scheduleTag == tag) {
                    return schedule
                }
            }
        }
        return null
    }

    fun getSegmentFromList(segments: List<DayDuskSegment>, id: SegmentId): DayDuskSegment {
        for (segment in segments) {
            if (segment.id == id) {
                return segment
            }
        }
        // Thrown when no segment in the list has the given id.
        throw IllegalStateException()
    }

    /**
     * Always returns four schedules, ordered wake up, day, evening, night.
     */
    fun convertSegments(data: DayDuskData): List<Schedule> {

        //Create empty schedules
        val wakeUpSchedule = Schedule()
        val daySchedule = Schedule()
        val eveningSchedule = Schedule()
        val nightSchedule = Schedule()

        val wakeUpSegment = data[SegmentId.wakeUp]
        val daySegment = data[SegmentId.day]
        val eveningSegment = data[SegmentId.evening]
        val nightSegment = data[SegmentId.nightLight]

        populateSchedule(wakeUpSchedule, data, wakeUpSegment.id)
        populateSchedule(daySchedule, data, daySegment.id)
        populateSchedule(eveningSchedule, data, eveningSegment.id)
        populateSchedule(nightSchedule, data, nightSegment.id)

        val list = ArrayList<Schedule>()
        list.add(wakeUpSchedule)
        list.add(daySchedule)
        list.add(eveningSchedule)
        list.add(nightSchedule)
        return list
    }

    private fun populateSchedule(schedule: Schedule, data: DayDuskData, id: SegmentId) {

        val segment = data[id]
        val previousSegment = data.getPreviousSegment(id)
        //A disabled segment after an enabled one still needs an enabled schedule to turn the light off.
        if (!segment.isEnabled && previousSegment.isEnabled) {
            schedule.isEnabled = true
        } else {
            schedule.isEnabled = segment.isEnabled
        }
        schedule.time = getTransitionStartTime(segment, previousSegment)
        schedule.color = "kelvin:" + segment.kelvin

        // A disabled segment is written as a turn-off with no brightness. convertSchedules reads
        // power "off" back as disabled.
        if (!segment.isEnabled) {
            schedule.power = "off"
            schedule.operation = Schedule.Operation.TURN_OFF
        } else {
            schedule.brightness = segment.brightness
        }
        schedule.duration = getTransitionDuration(segment, previousSegment) * 60 //Convert mins to seconds
        // getScheduleForTag matches on the segment key when these schedules are read back.
        val tags = listOf("daydusk", segment.scheduleAPIKey)
        schedule.tags = tags
        schedule.label = segment.scheduleAPIKey
        schedule.setTarget(segment.target)
        schedule.id = segment.scheduleId

        //Repeat days are shared by all schedules
        schedule.days = data.scheduleRepeatDays
    }
}
