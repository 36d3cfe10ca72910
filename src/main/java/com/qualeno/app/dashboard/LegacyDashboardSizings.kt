package com.qualeno.app.dashboard

import android.content.Context

import com.qualeno.app.util.AppPreferences

/**
 * Each sizing gives the smaller value when the small bulb size preference is set and the larger
 * value otherwise. For example, tileSize gives 16 or 24. Units are up to the caller.
 */
object LegacyDashboardSizings {
    fun cardHeight(context: Context): Int {
        return context.let {
            if (AppPreferences.isSmallBulbSize(it)) {
                13
            } else {
                15
            }
        }
    }

    fun cardMargin(context: Context): Int {
        return context.let {
            if (AppPreferences.isSmallBulbSize(it)) {
                4
            } else {
                6
            }
        }
    }

    fun tileSize(context: Context): Int {
        return context.let {
            if (AppPreferences.isSmallBulbSize(it)) {
                16
            } else {
                24
            }
        }
    }

    fun rowSpacing(context: Context): Int {
        return context.let {
            if (AppPreferences.isSmallBulbSize(it)) {
                14
            } else {
                20
            }
        }
    }

    fun itemWidth(context: Context): Int {
        return context.let {
            if (AppPreferences.isSmallBulbSize(it)) {
                7
            } else {
                14
            }
        }
    }

    fun getLabelTextSize(context: Context): Float {
        return context.let {
            if (AppPreferences.isSmallBulbSize(it)) {
                12f
            } else {
                14f
            }
        }
    }
}
