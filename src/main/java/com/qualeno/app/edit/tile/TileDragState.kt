/*
 * Records a dragged tile, its starting grid position, and touch-to-corner offset.
 */
package com.qualeno.app.edit.tile

import android.graphics.PointF

internal data class TileDragState(
    val tile: MultiZoneConfigurationState,
    val originalPosition: PointF,
    val dragOffset: PointF
)
