/*
 * Helpers build colour grids indexed [row][column], turn them to match a device orientation and
 * convert between row-major flat arrays and grids. getRotatedColors picks one rotation helper for
 * each orientation. It returns the input unchanged for an empty grid or when no turn applies.
 */
package com.qualeno.core.sim

import com.qualeno.core.entity.Orientation
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.structle.LightDevice

/**
 * Every cell starts out holding the same colour object.
 */
fun initializeColors2DArrays(
        rows: Int,
        columns: Int,
        color: HSBKColor = HSBKColor.DEFAULT_COLOR
): Array<Array<HSBKColor>> = Array(rows) { Array(columns) { color } }

/**
 * The output has the input's column count as its row count; [[a,b],[c,d]] becomes [[c,a],[d,b]], a
 * clockwise quarter turn.
 */
fun Array<Array<HSBKColor>>.rotateClockwise(): Array<Array<HSBKColor>> {
    val rotatedArray = initializeColors2DArrays(this[0].size, this.size)
    for (i in 0 until this[0].size) {
        for (j in this.size - 1 downTo 0) {
            rotatedArray[i][this.size - 1 - j] = this[j][i]
        }
    }
    return rotatedArray
}

/**
 * Walks each ring from the outside in and writes four cells per step, reading only the input and
 * treating it as n by n; [[a,b],[c,d]] becomes [[b,d],[a,c]].
 */
fun Array<Array<HSBKColor>>.rotateAntiClockwise(): Array<Array<HSBKColor>> {
    val rotatedArray = initializeColors2DArrays(this[0].size, this.size)
    val n: Int = this.size
    for (i in 0 until n / 2) {
        for (j in i until n - 1 - i) {
            val temp: HSBKColor = this[i][j]
            rotatedArray[i][j] = this[j][n - 1 - i]
            rotatedArray[j][n - 1 - i] = this[n - 1 - i][n - 1 - j]
            rotatedArray[n - 1 - i][n - 1 - j] = this[n - 1 - j][i]
            rotatedArray[n - 1 - j][i] = temp
        }
    }
    // The ring loops never reach the centre cell of an odd-sized grid, so it is copied here.
    if (n % 2 == 1) rotatedArray[n / 2][n / 2] = this[n / 2][n / 2]
    return rotatedArray
}

/**
 * Reverses both the row order and each row, a half turn: [[a,b],[c,d]] becomes [[d,c],[b,a]].
 */
private fun flipVertically(colors: Array<Array<HSBKColor>>): Array<Array<HSBKColor>> {
    val rotatedArray = initializeColors2DArrays(colors.size, colors[0].size)
    for (j in colors.size - 1 downTo 0) {
        rotatedArray[colors.size - 1 - j] = colors[j].reversedArray()
    }
    return rotatedArray
}

fun Array<Array<HSBKColor>>.getRotatedColors(orientation: Orientation): Array<Array<HSBKColor>> {
    // Empty grids skip the helpers, which all read this[0].
    return if (this.isNotEmpty()) {
        when (orientation) {
            Orientation.RIGHT_SIDE_UP ->
                this
            Orientation.ROTATE_RIGHT ->
                this.rotateClockwise()
            Orientation.ROTATE_LEFT ->
                this.rotateAntiClockwise()
            Orientation.UPSIDE_DOWN ->
                flipVertically(this)
            Orientation.FACE_UP ->
                this
            Orientation.FACE_DOWN ->
                this
        }
    } else {
        this
    }
}

/**
 * Fills a size by size grid row-major, so this array needs at least size*size entries.
 */
fun Array<HSBKColor>.convertTo2DArray(size: Int): Array<Array<HSBKColor>> {
    val arr2d = initializeColors2DArrays(size, size)
    var index = 0
    for (i in arr2d.indices) {
        for (j in arr2d.indices) {
            arr2d[i][j] = this[index++]
        }
    }
    return arr2d
}

fun Array<Array<HSBKColor>>.flatten(): Array<HSBKColor> {
    val listOfColors = ArrayList<HSBKColor>()
    for (arrayColor in this) {
        listOfColors.addAll(arrayColor)
    }
    return listOfColors.toTypedArray()
}

fun Array<Array<HSBKColor>>.flattenToHsbk(): Array<LightDevice.Hsbk> {
    return this.flatten().map { color ->
        color.hsbk
    }.toTypedArray()
}
