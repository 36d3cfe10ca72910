/*
 * Models one scheduled action: what to do, which target it acts on, on which weekdays, and at what
 * time. It is built either with defaults or from a cloud ScheduleItem, whose selector and
 * operation strings are turned into enums and LUIDs by the companion helpers. The time is kept
 * both as the raw "time" string and as a parsed Date held in dateTime, which the display getters
 * format through formatters shared by every instance. Each of these getters sets the schedule's
 * own time zone on its shared formatter just before formatting.
 */
package com.qualeno.core.entity.scheduling

import com.qualeno.core.IScheduleClient
import com.qualeno.core.cloud.ScheduleItem
import com.qualeno.core.entity.Entity
import com.qualeno.core.entity.LUID
import com.qualeno.core.util.WeekDay
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class Schedule {

    enum class Operation {
        TURN_ON,
        TURN_OFF,
        ACTIVATE_SCENE,
        LEAVE_UNCHANGED;
        companion object {
            /**
             * TURN_ON and LEAVE_UNCHANGED both map to "set_state", so fromSelectorString has to
             * use the power value to tell them apart again.
             */
            fun toSelectorString(operation: Operation?): String? {
                return when (operation) {
                    Operation.TURN_OFF -> "turn_off"
                    Operation.ACTIVATE_SCENE -> "activate_scene"
                    null -> null
                    else -> "set_state"
                }
            }

            /**
             * "set_state" becomes TURN_ON whenever power is non-null, whatever its value, and
             * LEAVE_UNCHANGED when it is null. An unknown or null selector also gives
             * LEAVE_UNCHANGED.
             */
            fun fromSelectorString(selector: String?, power: String?): Operation {
                return when (selector) {
                    "set_state" -> {
                        if (power == null) LEAVE_UNCHANGED else TURN_ON
                    }
                    "turn_off" -> {
                        TURN_OFF
                    }
                    "activate_scene" -> {
                        ACTIVATE_SCENE
                    }
                    else -> {
                        LEAVE_UNCHANGED
                    }
                }
            }
        }
    }

    enum class TargetType {
        LIGHT,
        GROUP,
        LOCATION,
        SCENE
    }

    var id: LUID? = null
    var label: String? = null
    var isEnabled = true
    var duration = 1
    var operation = Operation.TURN_ON

    var target: LUID? = null
    var targetType: TargetType? = null
    var selectorID: String? = null

    var timeZone: String? = null

    /**
     * Only the constructors write createdAt and updatedAt, and both default to 0 when the cloud
     * item has no value.
     */
    var createdAt: Long = 0
        private set
    var updatedAt: Long = 0
        private set

    /**
     * Epoch seconds, not milliseconds. parseHoursAndMinutes multiplies it by 1000 and lets it
     * override the parsed time string.
     */
    var nextExecutionTime: Long? = null

    var days = HashSet<WeekDay>()
    var tags: List<String> = emptyList()

    /**
     * Every assignment re-parses dateTime, using whatever timeZone is set at that moment.
     */
    var time: String? = null
        set(value) {
            field = value
            updateDateTime()
        }
    var infrared: Float? = null
    var brightness: Float? = null
    var color: String? = null
    var power: String? = null

    //For solar events
    var latitude: Float? = null
    var longitude: Float? = null
    var offset: Int? = null
    var event: String? = null


    private var dateTime: Date? = null

    /**
     * Takes the text before the first colon, so "9:30" gives 9. A null time or a non-numeric part
     * gives -1.
     */
    fun getHours(): Int {
        return time?.let {
            val timeParts = it.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            try {
                timeParts[0].toInt()
            } catch (e: NumberFormatException) {
                -1
            }
        } ?: -1
    }

    /**
     * dropLastWhile removes trailing empty parts, so "9:" ends up as ["9"] and gives -1, the same
     * as "9". "9:30:00" gives 30.
     */
    fun getMinutes(): Int {
        return time?.let {
            val timeParts = it.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            if (timeParts.size == 1) {
                -1
            } else {

                try {
                    timeParts[1].toInt()
                } catch (e: NumberFormatException) {
                    -1
                }
            }
        } ?: -1

    }

    constructor() {
        days = HashSet()
        tags = emptyList()
        id = null
        label = ""
        isEnabled = true
        duration = 1
        operation = Operation.TURN_ON
        target = null
        selectorID = null
        // This runs before timeZone is set, so the setter parses with the formatter's old zone.
        // parseHoursAndMinutes below parses again once the zone is known.
        time = "12:00"
        timeZone = TimeZone.getDefault().id
        createdAt = 0L
        updatedAt = 0L
        parseHoursAndMinutes()
        brightness = null
        color = null
        power = "on"
    }

    constructor(cloudScheduleItem: ScheduleItem) {
        this.id = LUID(cloudScheduleItem.id)
        this.label = cloudScheduleItem.label
        // A missing enabled flag means disabled, and a missing duration means 0, unlike the
        // default constructor's 1.
        this.isEnabled = cloudScheduleItem.enabled ?: false
        this.duration = cloudScheduleItem.params.duration ?: 0
        this.infrared = cloudScheduleItem.params.infrared
        this.operation = Operation.fromSelectorString(cloudScheduleItem.params.operation, cloudScheduleItem.params.power)
        this.power = cloudScheduleItem.params.power
        this.target = getTargetForSelector(cloudScheduleItem.params.selector)
        this.targetType = getTargetTypeForSelector(cloudScheduleItem.params.selector)
        this.selectorID = cloudScheduleItem.params.selector

        days.clear()
        // A null weekly recurrence gives an empty day set. Unknown names are skipped and repeated
        // names collapse into one entry.
        days.addAll(getWeekDaysForStringArray(
            cloudScheduleItem.scheduleOptions.recurrence?.weekly ?: arrayOf()
        ))

        // The time is parsed here before timeZone is assigned, so the call at the end re-parses it
        // with the correct zone.
        this.time = cloudScheduleItem.scheduleOptions.time
        this.nextExecutionTime = cloudScheduleItem.nextExecutionTime

        this.timeZone = cloudScheduleItem.scheduleOptions.timeZone
        this.createdAt = cloudScheduleItem.createdAt ?: 0L
        this.updatedAt = cloudScheduleItem.updatedAt ?: 0L

        this.brightness = cloudScheduleItem.params.brightness
        this.color = cloudScheduleItem.params.color
        this.tags = cloudScheduleItem.tags

        cloudScheduleItem.scheduleOptions.solarEvent?.let {
            this.latitude = it.latitude
            this.longitude = it.longitude
            this.offset = it.offset
            this.event = it.event

        }
        // Must run last, after time, timeZone and nextExecutionTime are all set.
        parseHoursAndMinutes()
    }

    /**
     * If nextExecutionTime is present, it replaces the time parsed from the string. The display
     * getters then show the next run instead of the stored clock time.
     */
    private fun parseHoursAndMinutes() {
        updateDateTime()

        this.nextExecutionTime?.let {
            this.dateTime = Date(it * 1000)
        }
    }

    /**
     * Parses "HH:mm" as a time on the epoch day in the schedule's zone. On a parse failure the
     * stack trace is printed and dateTime keeps its previous value.
     */
    private fun updateDateTime() {
        this.time?.let { time ->
            try {
                this.timeZone?.let {
                    twentyFourHrsFormat.timeZone = TimeZone.getTimeZone(it)
                }
                this.dateTime = twentyFourHrsFormat.parse(time)
            } catch (e: ParseException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The pattern uses "kk", which counts hours from 1 to 24, so midnight prints as 24:00. Returns
     * "" when no time has been parsed.
     */
    fun getTime24Hrs(): String {
        return dateTime?.let {
            this.timeZone?.let {
                twentyFourHrsFormat.timeZone = TimeZone.getTimeZone(it)
            }
            return twentyFourHrsFormat.format(dateTime)
        } ?: ""
    }

    /**
     * Gives the hour without AM/PM, for example "3:45" for 15:45. getAmpm supplies the suffix.
     */
    fun getTime12Hrs(): String {
        return dateTime?.let {
            this.timeZone?.let {
                twelvesHrsFormat.timeZone = TimeZone.getTimeZone(it)
            }
            return twelvesHrsFormat.format(dateTime)
        } ?: ""
    }

    /**
     * Appends "*" when a solar event is set, for example "PM*".
     */
    fun getAmpm(): String {
        if(dateTime == null) return ""
        this.timeZone?.let {
            amPmFormat.timeZone = TimeZone.getTimeZone(it)
        }
        var str = amPmFormat.format(dateTime)
        if(event != null) str += "*"
        return str
    }

    /**
     * Valid only when the selector has one of the four known prefixes and label is non-null. The
     * default constructor's empty label counts as valid.
     */
    fun isValid(): Boolean {
        return this.selectorID?.let {
            (it.startsWith("id")
                    || it.startsWith("group_id")
                    || it.startsWith("location_id")
                    || it.startsWith("scene_id")
                    )
                    && this@Schedule.label != null
        } ?: false
    }

    /**
     * ACTIVATE_SCENE and LEAVE_UNCHANGED both give null, so no power value accompanies those
     * operations.
     */
    val powerFromOperation:String?
        get() {
            return when (this@Schedule.operation) {
                Schedule.Operation.LEAVE_UNCHANGED -> {
                    null
                }
                Schedule.Operation.TURN_ON -> {
                    "on"
                }
                Schedule.Operation.TURN_OFF -> {
                    "off"
                }
                else -> {
                    null
                }
            }
        }

    /**
     * A null entity changes nothing. Only target and selectorID are updated, and targetType keeps
     * its old value.
     */
    fun setTarget(entity: Entity?) {
        entity?.let {
            this.target = entity.id
            this.selectorID = entity.selectorName
        }
    }

    companion object {
        /**
         * These formatters belong to the companion, so every Schedule shares them and overwrites
         * their time zone before each use.
         */
        @Suppress("SimpleDateFormat")
        private val twentyFourHrsFormat = SimpleDateFormat("kk:mm")
        @Suppress("SimpleDateFormat")
        private val twelvesHrsFormat = SimpleDateFormat("h:mm")
        @Suppress("SimpleDateFormat")
        private val amPmFormat = SimpleDateFormat("aa")

        private fun getWeekDaysForStringArray(days: Array<String>): Set<WeekDay> {
            val daysList = HashSet<WeekDay>()
            days.forEach { day ->
                when (day) {
                    "monday" -> daysList.add(WeekDay.MONDAY)
                    "tuesday" -> daysList.add(WeekDay.TUESDAY)
                    "wednesday" -> daysList.add(WeekDay.WEDNESDAY)
                    "thursday" -> daysList.add(WeekDay.THURSDAY)
                    "friday" -> daysList.add(WeekDay.FRIDAY)
                    "saturday" -> daysList.add(WeekDay.SATURDAY)
                    "sunday" -> daysList.add(WeekDay.SUNDAY)
                }
            }
            return daysList
        }

        /**
         * The check order matters: "id" is tested first, so only selectors starting with "id"
         * become device LUIDs. Each substring skips the prefix plus its colon, so "group_id:abc"
         * yields "abc" (index 9). Unrecognised selectors return null.
         */
        private fun getTargetForSelector(selector: String?): LUID? {
            return selector?.let {
                if (it.startsWith("id")) {
                    val deviceID = it.substring(3); // "id:<id>"
                    LUID.createDeviceLUIDWithDefaultSiteID(deviceID)
                } else if (it.startsWith("group_id")) {
                    val groupID = it.substring(9);// "group_id:<id>"
                    LUID(groupID)
                } else if (it.startsWith("location_id")) {
                    val locationID = it.substring(12);// "location_id:<id>"
                    LUID(locationID)
                } else if (it.startsWith("scene_id")) {
                    val scene_id = it.substring(9);// "scene_id:<id>"
                    LUID(scene_id)
                } else {
                    null
                }
            }
        }

        /**
         * Uses the same prefix tests and order as getTargetForSelector, so target and targetType
         * always agree for the same selector.
         */
        private fun getTargetTypeForSelector(selector: String?): TargetType? {
            return selector?.let {
                if (it.startsWith("id")) {
                    TargetType.LIGHT
                } else if (it.startsWith("group_id")) {
                    TargetType.GROUP
                } else if (it.startsWith("location_id")) {
                    TargetType.LOCATION
                } else if (it.startsWith("scene_id")) {
                    TargetType.SCENE
                } else {
                    null
                }
            }
        }

        /**
         * Returns "" when the target equals LUID.NULL or when the client finds no entity or no
         * name.
         */
        fun getTargetName(schedule: Schedule, client: IScheduleClient): String {
            return if (schedule.target == LUID.NULL) {
                ""
            } else client.getEntity(schedule.target)?.name ?: ""
        }

    }
}
