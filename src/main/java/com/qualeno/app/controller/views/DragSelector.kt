/*
 * Button that draws a 4-pixel gray horizontal line across its vertical middle, over its normal
 * button look.
 */
package com.qualeno.app.controller.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.Button

class DragSelector @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : Button(context, attrs, defStyle) {

    val paint = Paint()

    init {
        paint.color = Color.GRAY
        paint.strokeWidth = 4f
    }

    override fun onDraw(canvas: Canvas) {
        // The line is drawn after super.onDraw so it sits above the button's background and text.
        super.onDraw(canvas)
        canvas?.drawLine(0f, height / 2f, width.toFloat(), height / 2f, paint)
    }
}
