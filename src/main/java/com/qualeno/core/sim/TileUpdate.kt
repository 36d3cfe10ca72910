/*
 * Carries a tile index, length, frame buffer index, rectangle and HSBK colors together.
 */
package com.qualeno.core.sim

import com.qualeno.core.structle.LightDevice

class TileUpdate(
    val tileIndex: Int,
    val length: Int,
    val fbIndex: Int,
    val rect: DeviceRect,
    val colors: Array<LightDevice.Hsbk>
)
