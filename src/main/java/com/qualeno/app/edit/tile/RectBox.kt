/*
 * An integer rectangle that orders its corners on construction, so they may be passed in any
 * order; it converts to RectF and tests whether a point lies inside.
 */
package com.qualeno.app.edit.tile

import android.graphics.RectF

/**
 * Small util class, similar to [android.graphics.Rect]
 * but it guarantees the constructor ensures left is left etc
 */
class RectBox(x1: Int, y1: Int, x2: Int, y2: Int) {

    /**
     * RectBox(10, 5, 2, 8) yields left 2, top 5, right 10, bottom 8 and width 8.
     */
    val left = Math.min(x1, x2)
    val top = Math.min(y1, y2)
    val right = Math.max(x1, x2)
    val bottom = Math.max(y1, y2)

    val width = right - left

    fun toRectF() = RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    fun contains(x: Int, y: Int): Boolean {
        // The comparisons are strict, so edges are excluded: in that box, (2, 6) and (10, 6) are
        // outside while (3, 6) is inside.
        return x > left && x < right && y > top && y < bottom
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else {
            // Only the normalized sides are compared, so RectBox(0, 0, 4, 4) equals RectBox(4, 4,
            // 0, 0).
            other != null && RectBox::class.java == other.javaClass && this.left == (other as RectBox).left && this.top == other.top && this.right == other.right && this.bottom == other.bottom
        }
    }

    override fun hashCode(): Int {
        var result = this.left
        result = 31 * result + this.top
        result = 31 * result + this.right
        result = 31 * result + this.bottom
        return result
    }

    override fun toString(): String {
        val sb = StringBuilder(32)
        sb.append("Rect(")
        sb.append(this.left)
        sb.append(", ")
        sb.append(this.top)
        sb.append(" - ")
        sb.append(this.right)
        sb.append(", ")
        sb.append(this.bottom)
        sb.append(")")
        return sb.toString()
    }
}
