/*
 * Circle swatch that, when deleteMode is true, overlays the circle drawn by HSBKCircleView with a
 * darker disc and a white X. The disc colour comes from ColorUtil.hsbkToColor given the swatch
 * colour, 0f and half its brightness.
 */
package com.qualeno.app.controller.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import com.qualeno.app.controller.themes.HSBKCircleView
import com.qualeno.app.util.ColorUtil

open class PaletteColorView : HSBKCircleView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs,
            defStyle)

    private val strokePaint = Paint()
    private val circlePaint = Paint()
    /**
     * A ratio of 0.6 gives factors 0.3 and 0.7, so on a 100×100 view the X runs from (30,30) to
     * (70,70) and from (30,70) to (70,30). The start x uses height, so the X is symmetric only in
     * a square view.
     */
    private val ratio = 0.6f
    private val startFactor = ratio / 2
    private val endFactor = 1f - ratio / 2

    var deleteMode = false

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (deleteMode && canvas != null) {
            strokePaint.color = Color.WHITE
            strokePaint.strokeWidth = 6f

            color?.let { colorLocal ->
                circlePaint.color = ColorUtil.hsbkToColor(colorLocal,
                        0f,
                        colorLocal.brightness * 0.5f)
            }

            canvas.drawCircle(width * 0.5f, height * 0.5f, width * 0.4f, circlePaint)
            canvas.drawLine(startFactor * height, startFactor * height, endFactor * width, endFactor
                    * height, strokePaint)
            canvas.drawLine(startFactor * height, endFactor * height, endFactor * width, startFactor
                    * height, strokePaint)
        }
    }
}
