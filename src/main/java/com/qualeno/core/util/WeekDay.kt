/*
 * Seven days from Monday to Sunday, with mappings to a Monday-based index 0 to 6 and to lowercase
 * API names. toInt and fromInt invert each other over 0 to 6. TimeUtil.getWeekDay indexes values()
 * directly, so it depends on this declaration order.
 */
package com.qualeno.core.util

enum class WeekDay {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY;

    companion object {
        /**
         * The numbers equal each day's ordinal, so values()[toInt(d)] returns d.
         */
        fun toInt(weekDay: WeekDay): Int {
            return when (weekDay) {
                MONDAY -> 0
                TUESDAY -> 1
                WEDNESDAY -> 2
                THURSDAY -> 3
                FRIDAY -> 4
                SATURDAY -> 5
                SUNDAY -> 6
                else -> -1
            }
        }

        /**
         * Returns null for any value outside 0 to 6, e.g. 7 or -1.
         */
        fun fromInt(int: Int): WeekDay? {
            return when (int) {
                0 -> MONDAY
                1 -> TUESDAY
                2 -> WEDNESDAY
                3 -> THURSDAY
                4 -> FRIDAY
                5 -> SATURDAY
                6 -> SUNDAY
                else -> { null }
            }
        }

        /**
         * Lowercase English day name for each day.
         */
        fun getAPIString(weekDay: WeekDay): String? {
            return when (weekDay) {
                MONDAY -> "monday"
                TUESDAY -> "tuesday"
                WEDNESDAY -> "wednesday"
                THURSDAY -> "thursday"
                FRIDAY -> "friday"
                SATURDAY -> "saturday"
                SUNDAY -> "sunday"
                else -> null
            }
        }
    }
}
