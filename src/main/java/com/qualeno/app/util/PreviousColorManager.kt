/*
 * Keeps a short, process-wide colour history in memory, guarded by the object's lock. The history
 * moves to and from the default SharedPreferences only when saveColors or loadColors is called.
 */
package com.qualeno.app.util

import android.content.Context
import android.preference.PreferenceManager
import com.qualeno.core.model.HSBKColor

/**
 * The four colours most recently replaced on the control screens, newest first. A colour added
 * again moves to the front instead of appearing twice.
 */
object PreviousColorManager {
    private const val maxColors = 4
    private const val key = "app.previous_colors"
    private val colors = mutableListOf<HSBKColor>()

    @Synchronized
    fun addColor(color: HSBKColor) {
        // Removes every approximate match first, so [A, B, C, D] plus B' close to B gives [B', A,
        // C, D]; adding a new E after that drops D.
        colors.removeAll { it.equalsApproximate(color) }
        colors.add(0, color)
        while (colors.size > maxColors) colors.removeAt(colors.size - 1)
    }

    /**
     * Out-of-range indexes, negative ones included, give null.
     */
    @Synchronized
    fun getColorAt(index: Int): HSBKColor? = colors.getOrNull(index)

    /**
     * Stored as "hue,saturation,brightness,kelvin" entries separated by ';'.
     */
    @Synchronized
    fun saveColors(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, colors.joinToString(";") { "${it.hue},${it.saturation},${it.brightness},${it.kelvin}" })
                .apply()
    }

    /**
     * Unreadable entries are skipped.
     */
    @Synchronized
    fun loadColors(context: Context) {
        // With nothing stored, the current list is kept rather than cleared.
        val stored = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null) ?: return
        colors.clear()
        stored.split(";").mapNotNullTo(colors) { entry ->
            entry.split(",").takeIf { it.size == 4 }?.let {
                try {
                    HSBKColor(it[0].toFloat(), it[1].toFloat(), it[2].toFloat(), it[3].toInt())
                } catch (e: NumberFormatException) {
                    null
                }
            }
        }
    }
}
