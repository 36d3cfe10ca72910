/*
 * Holds one color per zone of a multizone light and turns that list into scene zones that group
 * runs of equal neighbouring colors.
 */
package com.qualeno.core.entity

import com.qualeno.core.entity.scenes.Scene
import com.qualeno.core.model.HSBKColor

class LightZones {
    /**
     * Resizing trims colors from the end or pads it with the default color, so each zone keeps an
     * entry.
     */
    var count: Short = 1
        set(value) {
            if (value != field) {
                while (value < colors.size)
                    colors.removeAt(colors.size - 1)
                while (value > colors.size)
                    colors += HSBKColor.DEFAULT_COLOR
                field = value
            }
        }
    var inverted: Boolean = false
    var colors: MutableList<HSBKColor> = mutableListOf(HSBKColor.DEFAULT_COLOR)

    fun zoneColors(): Array<Scene.Zone> {
        val zoneGenerator: (Int, Int, HSBKColor) -> Scene.Zone = { rangeStart, rangeEnd, color -> Scene.Zone().apply {
            this.rangeStart = rangeStart
            this.rangeEnd = rangeEnd
            this.color = color
        } }
        var rangeStart = 0
        var rangeEnd = 0
        val zones = mutableListOf<Scene.Zone>()

        // Ranges are inclusive zone indexes: colors [A, A, B] give A over 0..1 and B over 2..2,
        // and an empty list gives no zones.
        colors.forEach { color ->
            when {
                zones.size == 0 -> {
                    zones += zoneGenerator(rangeStart, rangeEnd, color)
                }
                zones.last().color == color -> {
                    zones.last().rangeEnd += 1
                }
                else -> {
                    zones += zoneGenerator(zones.last().rangeEnd + 1, zones.last().rangeEnd + 1, color)
                }
            }
        }

        return zones.toTypedArray()
    }
}
