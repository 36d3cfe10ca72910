/*
 * Draws only a stroked circular border, ignoring the shape's own fill paint, and insets the oval
 * by half the stroke width so the whole stroke stays inside the canvas clip bounds.
 */
package com.qualeno.app.daydusk

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.Shape

class CircleDrawable : ShapeDrawable(OvalShape()) {
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /**
     * Both parameters are ignored; e.g. strokeWidth 4 on a 100x100 clip gives the oval rect (2, 2,
     * 98, 98).
     */
    override fun onDraw(s: Shape, canvas: Canvas, p: Paint) {
        // draw border
        canvas.drawArc(RectF(strokePaint.strokeWidth / 2,
                strokePaint.strokeWidth / 2,
                canvas.clipBounds.right - strokePaint.strokeWidth / 2,
                canvas.clipBounds.bottom - strokePaint.strokeWidth / 2),
                0f, 360f, true, strokePaint)
    }
}
