package com.qualeno.core.util

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class TimeUtil {
    companion object {
        val TIME_FORMAT_STRING = "%02d:%02d"

        /**
         * Get the current time in minutes since 00:00.
         */
        fun getCurrentTimeInMinutes(): Int {
            // Uses the device's default time zone, so the result follows local wall-clock time.
            val cal = Calendar.getInstance(TimeZone.getDefault())
            val hour = cal.get(Calendar.HOUR_OF_DAY)
            val min = cal.get(Calendar.MINUTE)
            return getTimeInMinutes(hour, min)
        }

        /**
         * Get the current day of the week.
         */
        fun getCurrentDayOfWeek(): WeekDay {
            val cal = Calendar.getInstance(TimeZone.getDefault())
            return getWeekDay(cal)
        }

        /**
         * Get the day of the week for a Calendar instance.
         */
        fun getWeekDay(cal: Calendar): WeekDay {
            val weekDay = cal.get(Calendar.DAY_OF_WEEK)
            // Calendar numbers Sunday 1 through Saturday 7. Adding 5 modulo 7 maps Monday (2) to 0
            // and Sunday (1) to 6, which matches WeekDay's order.
            return WeekDay.values()[(weekDay + 5) % 7]
        }

        /**
         * Get the time in minutes from hours and minutes.
         */
        fun getTimeInMinutes(hour: Int, min: Int): Int {
            // For example, 14:30 gives 870.
            return hour * 60 + min
        }

        fun getTime(calendar: Calendar): String {
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute: Int = calendar.get(Calendar.MINUTE)
            // Digits follow the default locale, so they may not be ASCII.
            return String.format(Locale.getDefault(), TIME_FORMAT_STRING, hour, minute)
        }
    }
}
