/*
 * Builds per-zone color commands that spread a gradient from one color toward the next across a
 * run of zones on a light. applyToRange splits a range in half recursively, averaging the end
 * colors to get a midpoint color, until each piece covers one or two zones. It returns the command
 * Flowables in zone order. getNextBoundsChecked supplies the color that follows a source entry.
 */
package com.qualeno.core.util

import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.command.UpdateZoneColorCommand
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.transport.rx.ObservableResult
import io.reactivex.Flowable

class MultiZoneUtil {
    companion object {
        fun getNextBoundsChecked(colorSource: List<HSBKColor>, i: Int): HSBKColor {
            // At the last index it returns the same color, so the final range is filled with one
            // flat color.
            return if (i + 1 < colorSource.size) colorSource[i + 1] else colorSource[i]
        }

        fun applyToRange(light: Light, color: HSBKColor, nextColor: HSBKColor, i: Int, count: Int,
            duration: Long, rapid: Boolean, bypassTransport: Boolean): List<Flowable<ObservableResult>> {
            val list: ArrayList<Flowable<ObservableResult>>
            // A single zone gets only color, and nextColor is ignored.
            if (count == 1) {
                list = ArrayList(listOf(UpdateZoneColorCommand(light as LightTarget,i.toShort(),
                    color, duration, acknowledge = rapid, requireResponse = bypassTransport).create()))
            } else if (count == 2) {
                list = ArrayList()
                list.add(UpdateZoneColorCommand(light as LightTarget,i.toShort(),
                        color, duration, acknowledge = rapid, requireResponse = bypassTransport).create())

                val secondColor = HSBKColor.getAverageColor(listOf(limitDistanceTo(nextColor, color), color))

                list.add(UpdateZoneColorCommand(light as LightTarget,(i + 1).toShort(),
                    secondColor, duration, acknowledge = rapid, requireResponse = bypassTransport).create())
            } else {
                val middleColor = HSBKColor.getAverageColor(listOf(nextColor, color))
                // Example with count 5: endIndex is 2, so zones i and i + 1 blend from color to
                // middleColor, and the remaining 3 zones from i + 2 blend from middleColor to
                // nextColor.
                val endIndex = count.div(2)
                list = ArrayList(applyToRange(light, color, middleColor, i,
                        endIndex, duration, rapid, bypassTransport))
                // The offset is i + endIndex; the leading plus is unary and has no effect.
                list.addAll(applyToRange(light, middleColor, nextColor, + i +
                        endIndex, count - endIndex, duration, rapid, bypassTransport))
            }
            return list
        }

        /**
         * Limit the hue distance between two colors to 90 degrees.
         */
        private fun limitDistanceTo(original: HSBKColor, other: HSBKColor): HSBKColor {
            // Hue gap folded to the shorter way round the circle, so it lies between 0 and 180.
            var distance = if (original.hue > other.hue) original.hue - other.hue else other.hue - original.hue
            if (distance > 180) distance = 360 - distance
            return if (Math.abs(distance) > 90) {
                // This test picks the side of other that original lies on. Example: original 170,
                // other 30 gives distance 140, and (140 + 30) % 360 equals 170, so the hue becomes
                // 120.
                val targetHue = if ((distance + other.hue) % 360 == original.hue) other.hue + 90 else other.hue - 90
                HSBKColor(targetHue, original.saturation, original.brightness, original.kelvin)
            } else {
                original
            }
        }
    }
}
