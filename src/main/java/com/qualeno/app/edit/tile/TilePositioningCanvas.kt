package com.qualeno.app.edit.tile

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

internal fun List<MultiZoneConfigurationState>.isNonOverlapping(): Boolean {
    forEachIndexed { index, tile1 ->
        forEachIndexed { j, tile2 ->
            if (index != j && tile1.overlaps(tile2)) {
                return false
            }
        }
    }
    return true
}

/**
 * Tiles are unit squares; strict comparisons mean tiles sharing only an edge do not overlap.
 */
internal fun MultiZoneConfigurationState.overlaps(tile2: MultiZoneConfigurationState): Boolean =
    (x < tile2.x + 1 && x + 1 > tile2.x && y < tile2.y + 1 && y + 1 > tile2.y)

internal fun List<MultiZoneConfigurationState>.computeCanvasLayout(
    leftPadding: Float,
    topPadding: Float,
    canvasSize: MutablePair<Int, Int>,
    zoom: Float,
    offsetY: Int,
    tilesBounds: Pair<Float, Float>?
): TilePositioningCanvas.FactorAndOffsets {
    val bottomBound = computeBottomBound(leftPadding, topPadding)
    val rightBound = computeRightBound(leftPadding, topPadding)
    val topBound = computeTopBound(leftPadding, topPadding)
    val leftBound = computeLeftBound(leftPadding, topPadding)

    // Bounds are tile centres, so 1 is added for a tile's width. E.g. left -0.5 and right 2.5 give
    // 4 units; an 800-pixel canvas then gives 200 pixels per unit before zoom, if the height
    // allows.
    val xRange = 1 + (abs(rightBound) + abs(leftBound))
    val yRange = 1 + (abs(bottomBound) + abs(topBound))
    val scaleFactor = min(canvasSize.first.toFloat() / xRange, canvasSize.second.toFloat() / yRange) * zoom

    // offsetY / 2 is integer division.
    val verticalMidPoint: Float = offsetY / 2 + ((topBound + bottomBound) * 0.5f) * scaleFactor
    val centerX = canvasSize.first / 2
    val centerY = canvasSize.second / 2
    val offsetX = centerX - (leftBound + rightBound) * 0.5f * scaleFactor + (tilesBounds?.first ?: 0f)
    val offsetYResult = centerY - verticalMidPoint + (tilesBounds?.second ?: 0f)
    return TilePositioningCanvas.FactorAndOffsets(
        scaleFactor,
        offsetX,
        offsetYResult
    )
}

internal fun List<MultiZoneConfigurationState>.computeLeftBound(
    leftPadding: Float,
    topPadding: Float
): Float {
    // Smallest x less topPadding, but never below -leftPadding.
    return max(-leftPadding, map { it.x }.findMin() - topPadding)
}

internal fun List<MultiZoneConfigurationState>.computeTopBound(leftPadding: Float, topPadding: Float): Float {
    return max(-leftPadding, map { it.y }.findMin() - topPadding)
}

internal fun List<MultiZoneConfigurationState>.computeRightBound(
    leftPadding: Float,
    topPadding: Float
): Float {
    return min(leftPadding, map { it.x }.findMax() + topPadding)
}

internal fun List<MultiZoneConfigurationState>.computeBottomBound(
    leftPadding: Float,
    topPadding: Float
): Float {
    return min(leftPadding, map { it.y }.findMax() + topPadding)
}

/**
 * Returns Float.MAX_VALUE for an empty list.
 */
private fun List<Float>.findMin(): Float {
    var min: Float = Float.MAX_VALUE
    forEach { value ->
        min = if (value < min) value else min
    }
    return min
}

private fun List<Float>.findMax(): Float {
    var max = -Float.MAX_VALUE
    forEach { value ->
        max = if (value > max) value else max
    }
    return max
}

internal fun MultiZoneConfigurationState.computeTileRect(
    scaleFactor: Float,
    horizontalMidPoint: Float,
    verticalMidPoint: Float,
    tilesBounds: Pair<Float, Float>?
): TileRect {
    // Gives a square of side scaleFactor centred on the tile's x and y.
    val posX = (x - .5) * scaleFactor + horizontalMidPoint + (tilesBounds?.first ?: 0f)
    val posY = (tilesBounds?.second ?: 0f) + ((y - .5) * scaleFactor + verticalMidPoint)
    val width = scaleFactor
    val height = scaleFactor
    return TileRect(
        left = posX.toFloat(),
        top = posY.toFloat(),
        right = posX.toFloat() + width,
        bottom = posY.toFloat() + height
    )
}

private fun mirrorBitmap(bitmap: Bitmap, isMirrored: Boolean): Bitmap {
    var resultBitmap = bitmap
    if (isMirrored) {
        val bitmapCopy = bitmap.copy(bitmap.config, true)
        for (x in 0 until bitmapCopy.width) {
            for (y in 0 until bitmapCopy.height) {
                // Maps x to width - 1 - x; with width 8, x 2 reads from 5.
                val mirroredI = (x - x % bitmap.width * 2 + (bitmap.width - 1))
                val existingPixel = bitmap.getPixel(mirroredI, y)
                bitmapCopy.setPixel(x, y, existingPixel)
            }
        }
        resultBitmap = bitmapCopy
    }
    return resultBitmap
}

private fun RectF.toRect(): Rect {
    // Right and bottom are rounded up so the integer rect covers the float rect for non-negative
    // values.
    return Rect(
        left.toInt(),
        top.toInt(),
        ceil(right.toDouble()).toInt(),
        ceil(bottom.toDouble()).toInt()
    )
}
