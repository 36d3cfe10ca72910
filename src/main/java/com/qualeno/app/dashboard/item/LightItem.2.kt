package com.qualeno.app.dashboard.item

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import com.qualeno.app.util.ColorUtil
import com.qualeno.app.util.DisplayUtil
import com.qualeno.core.entity.Entity
import com.qualeno.core.entity.Group
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightCollection
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.Location
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.sim.DeviceFrameBuffer
import com.qualeno.lifx.R

/**
 * A light counts when it is reachable itself, and a collection when at least one member is. An
 * empty collection or any other target type gives false.
 */
fun LightTarget.isReachable2(): Boolean =
    when (this) {
        is Light -> {
            this.reachability.isReachable
        }
        is LightCollection -> {
            this.any { it.reachability.isReachable }
        }
        else -> {
            false
        }
    }

fun LightTarget.getPreviewColors(context: Context): List<Int> {
    val colorsHsbk: List<HSBKColor> =
        when (this) {
            is Light ->
                when {
                    this.hasMultiZones ->
                        this.lightZones.colors.map { it }
                    this.deviceChain.isNotEmpty() -> {
                        val colors: ArrayList<HSBKColor> = ArrayList()
                        for (buffers: Array<DeviceFrameBuffer> in this.chainFrameBuffers) {
                            // Only the first frame buffer of each chained device is read. first()
                            // throws if a device has no buffers.
                            val frameBuffer: DeviceFrameBuffer = buffers.first()
                            for (rect: Array<HSBKColor> in frameBuffer.colors) {
                                colors.addAll(rect)
                            }
                        }
                        colors
                    }
                    else -> {
                        listOf(this.color)
                    }
                }
            else ->
                return listOf(ResourcesCompat.getColor(context.resources, R.color.lifx_blue, null))
        }
    // Caps the preview at 10 colors. Lists of 10 or fewer are used as they are.
    val colors: List<HSBKColor> = sampleColors(colorsHsbk, 10)
    return colors.map { ColorUtil.hsbkToColor(it, 1f, 1f) }
}

// Picks evenly spaced colors so that at most maxColors remain, repeating the last picked one at the end
fun sampleColors(hsbkColors: List<HSBKColor>, maxColors: Int): List<HSBKColor> {
    val sampledColors = ArrayList<HSBKColor>()
    if (hsbkColors.size > maxColors) {
        // Example: 25 colors and maxColors 10 gives step 2. The loop picks indices 0, 2, …, 16,
        // which is 9 colors, and the last one is then added again to make 10.
        val step: Int = hsbkColors.size / maxColors
        var i = 0
        while (i<hsbkColors.size && sampledColors.size<maxColors - 1) {
            sampledColors.add(hsbkColors[i])

            i += step
        }

        sampledColors.add(sampledColors.last())
        return sampledColors
    }

    // The input list itself is returned here, not a copy.
    return hsbkColors
}

fun Entity.getDisplayName(context: Context): String? =
    when (this) {
        is Light -> DisplayUtil.getLightDisplayName(context, this)
        is Group -> this.name
        is Location -> this.name
        else -> null
    }
