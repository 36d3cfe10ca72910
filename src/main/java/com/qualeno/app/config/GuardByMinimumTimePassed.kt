/*
 * Rate-limits an action by wall-clock time; synchronizing tryPass keeps two threads from both
 * passing within one interval. For example, with minimumMillis 1000, calls at 0 and 1000 pass,
 * while a call at 999 is refused because 999 - 0 < 1000.
 */
package com.qualeno.app.config

/**
 * Lets a caller pass at most once per minimum interval: the first tryPass passes, later ones only
 * once minimumMillis have passed since the last pass.
 */
class GuardByMinimumTimePassed(private val minimumMillis: Long) {
    private var lastPassed: Long? = null

    @Synchronized
    fun tryPass(): Boolean {
        val now = System.currentTimeMillis()
        val last = lastPassed
        if (last != null && now - last < minimumMillis) {
            return false
        }
        lastPassed = now
        return true
    }
}
