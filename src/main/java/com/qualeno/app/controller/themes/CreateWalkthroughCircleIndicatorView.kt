/*
 * Draws a row of six circles as a walkthrough step indicator, with at most one of them white and
 * the rest gray. setFilledCircle only stores the 1-based step number, and onDraw reads it on the
 * next draw to choose the white circle. The circle size and spacing come from integer resources,
 * while the paint and radius come from the FilledCirclesView base class.
 */
package com.qualeno.app.controller.themes

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import com.qualeno.app.util.DisplayUtil
import com.qualeno.app.util.FilledCirclesView
import com.qualeno.lifx.R

class CreateWalkthroughCircleIndicatorView : FilledCirclesView {

    private var filledCircleCount: Int = 0
        set(circleCount) {
            field = circleCount
        }

    /**
     * The draw loop runs from 1 to this count, so circles are numbered 1 to 6.
     */
    override fun getNumberOfCircles(): Int = 6

    override fun getNumberOfFilledCircles(): Int = filledCircleCount

    override fun getCircleColor(): Int = Color.GRAY

    /**
     * This reads the same resource as the spacing, so each step to the right moves by twice that
     * value.
     */
    override fun getCircleCircumference(): Int =
        resources.getInteger(R.integer.create_walkthrough_circle_circumference_gap)

    override fun getCirclePaddingTop(): Int =
        resources.getInteger(R.integer.wifi_strength_view_top_padding)

    override fun getCirclePaddingBetweenCircles(): Int =
        resources.getInteger(R.integer.create_walkthrough_circle_circumference_gap)

    constructor(context: Context) : super(context) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initPaint()
    }

    fun setFilledCircle(circleCount: Int) {
        filledCircleCount = circleCount
    }

    override fun onDraw(canvas: Canvas) {
        // The first circle is inset by the converted 10, and each later circle is placed relative
        // to it.
        var leftOffset = DisplayUtil.pxToDp(10)
        // The white circle is the one whose index equals filledCircleCount, so a count of 0 or
        // above 6 leaves every circle gray.
        for (i in 1..getNumberOfCircles()) {
            paint.style = Paint.Style.FILL_AND_STROKE
            // the selected circle (1-based) is drawn white, the rest gray
            paint.color = if (i == filledCircleCount) Color.WHITE else Color.GRAY

            val centerX = radius + leftOffset
            val centerY = radius + getCirclePaddingTop()

            canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), radius.toFloat(), paint)

            // For example, if the resource value were 12, each center lies 24 to the right of the
            // one before.
            leftOffset += getCircleCircumference() + getCirclePaddingBetweenCircles()
        }
    }
}
