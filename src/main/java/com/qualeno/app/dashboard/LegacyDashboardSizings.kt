package com.qualeno.app.dashboard

import android.content.Context

import com.qualeno.app.util.AppPreferences

/**
 * Each sizing gives the smaller value when the small bulb size preference is set and the larger
 * value otherwise. For example, getTimeTextSize gives 16 or 24. Units are up to the caller.
 */
object LegacyDashboardSizings {
    fun getLabelTextSize(context: Context): Float {
        return context.let {
            if (AppPreferences.isSmallBulbSize(it)) {
                13f
            } else {
                15f
            }
        }
    }

    fun getStrokeWidth(context: Context): Int {
        return context.let {
            if (AppPreferences.isSmallBulbSize(it)) {
                4
            } else {
                6
            }
        }
    }

    fun getTimeTextSize(context: Context): Int {
        return context.let {
            if (AppPreferences.isSmallBulbSize(it)) {
                16
            } else {
                24
            }
        }
    }

    fun getAmPmTextSize(context: Context): Int {
        return context.let {
            if (AppPreferences.isSmallBulbSize(it)) {
                14
            } else {
                20
            }
        }
    }

    fun getSubHeadingTextSize(context: Context): Int {
        return context.let {
            if (AppPreferences.isSmallBulbSize(it)) {
                7
            } else {
                14
            }
        }
    }
}
