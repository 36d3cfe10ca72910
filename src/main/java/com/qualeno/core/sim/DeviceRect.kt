package com.qualeno.core.sim

/**
 * A rectangle of cells on a device's frame buffer: column x, row y, width and height in cells.
 */
data class DeviceRect(val x: Int, val y: Int, val width: Int, val height: Int)
