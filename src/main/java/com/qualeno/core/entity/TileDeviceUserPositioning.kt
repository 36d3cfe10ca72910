/*
 * Immutable gravity vector and x/y position for one tile.
 */
package com.qualeno.core.entity

data class TileDeviceUserPositioning(val gravityVector: Int, val xPosition: Float, val yPosition: Float)
