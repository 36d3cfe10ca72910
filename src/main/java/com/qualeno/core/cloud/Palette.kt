/*
 * Holds an ordered, mutable list of FullColor entries, serialized under "colors". It supports
 * copying, replacing with non-empty input, and a sanitize-then-sort pass. sanitizeAndSortColors
 * works on a copy of the current colors: createSanitizedColor rounds each hue and fills missing
 * values, the result is sorted, and the sorted list then replaces the contents.
 */
package com.qualeno.core.cloud

import com.google.gson.annotations.SerializedName
import com.qualeno.core.model.HSBKColor

class Palette {
    @SerializedName("colors")
    var colors: MutableList<FullColor> = ArrayList()

    constructor()

    /**
     * The new palette gets its own list, but it holds the same FullColor objects as the source
     * palette.
     */
    constructor(copy: Palette) {
        colors.addAll(copy.colors)
    }

    val isEmpty: Boolean
        get() = colors.isEmpty()

    fun replace(updatedPalette: Palette) {
        replace(updatedPalette.colors)
    }

    /**
     * Empty input leaves the palette unchanged, so replace never clears it. The snapshot is taken
     * before clear so that passing this palette's own list does not wipe it before it is copied
     * back.
     */
    fun replace(updatedColors: List<FullColor>) {
        val newColors = updatedColors.toList()
        if (newColors.isNotEmpty()) {
            colors.clear()
            colors.addAll(newColors)
        }
    }

    fun sanitizeAndSortColors() {
        val palette = Palette()
        palette.colors.addAll(colors)

        val sanitizedPalette = sanitizePaletteColors(palette)
        val sortedColors = getSortedPaletteColors(sanitizedPalette)
        replace(sortedColors)
    }

    private fun sanitizePaletteColors(palette: Palette): Palette {
        val sanitizedPalette = Palette()
        for (fullColor in palette.colors) {
            val sanitizedColor = createSanitizedColor(fullColor)
            sanitizedPalette.colors.add(sanitizedColor)
        }

        return sanitizedPalette
    }

    /**
     * Returns the backing list itself, not a copy, so later replace calls change what the caller
     * sees.
     */
    fun toList() : List<FullColor> {
        return colors
    }

    companion object {

        /**
         * Example: hue 359.6 rounds to 360.0, and a null kelvin becomes 0.
         */
        fun createSanitizedColor(color: FullColor): FullColor {
            // Hue is rounded to a whole number; missing values default to zero.
            val sanitizedHSBKcolor = HSBKColor(java.lang.Math.round(color.hue ?: 0f).toFloat(), color.saturation ?: 0f, color.brightness ?: 0f, color.kelvin ?: 0)
            return FullColor(sanitizedHSBKcolor)
        }

        /**
         * Example: hues 10, 5 and 10 with brightness 0.2, 0.5 and 0.8 sort as hue 5, then hue 10
         * at 0.8, then hue 10 at 0.2.
         */
        fun getSortedPaletteColors(palette: Palette): List<FullColor> {
            // Utilize 'brightness' and 'saturation' values as
            // secondary and tertiary sorting values following hues behavior
            return palette.colors.sortedWith(
                compareBy<FullColor> { it.hue}
                    .thenByDescending{ it.brightness}
                    .thenByDescending{ it.saturation}
                    .thenBy { it.kelvin}
            )
        }
    }
}
