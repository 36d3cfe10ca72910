/*
 * Draws a column of short grey horizontal lines inside a BaseColorScrollBar parent, fading each
 * line by its distance from the visible window's top and bottom. onDraw reads the parent's scrollY
 * and height and sets the spacing between lines. computeStart and computeEnd then limit drawing to
 * the visible range plus one step, and computeAlpha sets each line's opacity. The view must be a
 * direct child of BaseColorScrollBar, because scrollBar casts parent.
 */
package com.qualeno.app.controller.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import com.qualeno.lifx.R

class BackgroundGradientView(context: Context) : View(context) {
    private val paint: Paint = Paint()
    private var parentHeight: Int = 0


    init {
        initPaint()
    }

    private fun initPaint() {
        // Without this the view would skip onDraw.
        setWillNotDraw(false)
        paint.color = ResourcesCompat.getColor(resources, R.color.scroll_bar_dividers_grey, null)
        paint.strokeCap = Paint.Cap.ROUND
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val scrollY = scrollBar.scrollY
        parentHeight = (parent as View).height
        val rectLeft = (0.45f * this.width).toInt()
        val rectRight = (0.55f * this.width).toInt()
        paint.strokeWidth = 0.025f * rectLeft

        // With L = height − 2·(parentHeight/2), step = L / ((L / parentHeight, integer division) ×
        // 5); e.g. height 3000 and parentHeight 1000 give L 2000, 2000/1000 = 2, 2×5 = 10, step
        // 200. If L is under parentHeight the divisor is zero, so the step is infinite, or NaN
        // when L is zero, which fails the check below.
        stepSize = (height - 2 * midpoint(0, parentHeight)) * 1.0f / (((height - 2 * midpoint(0, parentHeight)) / parentHeight) * 5.0f)

        if (stepSize > 0f) {
            val startY = computeStart(scrollY)
            val endY = computeEnd(scrollY + parentHeight)

            var y = midpoint(0, parentHeight).toFloat()
            while (Math.round(y) <= height - midpoint(0, parentHeight)) {
                // Besides the visible range, a line is skipped unless it lies more than one step
                // above the bottom end, so the loop never draws over the final line drawn below.
                if (Math.round(y) >= startY && Math.round(y) <= Math.round(endY) && y <= Math.round(height - midpoint(0, parentHeight.toInt()).toFloat()) && y < height - midpoint(0, parentHeight.toInt()) - stepSize) {
                    paint.alpha = computeAlpha(y, scrollY, endY, parentHeight)
                    canvas.drawLine(rectLeft.toFloat(), y, rectRight.toFloat(), y, paint)
                }
                y += stepSize
            }
            // The bottom line at height − parentHeight/2 is drawn whenever the step is positive,
            // whatever the visible range.
            paint.alpha = computeAlpha((height - midpoint(0, parentHeight.toInt())).toFloat(), scrollY, endY, parentHeight)
            canvas.drawLine(rectLeft.toFloat(), (height - midpoint(0, parentHeight.toInt())).toFloat(), rectRight.toFloat(), (height - midpoint(0, parentHeight.toInt())).toFloat(), paint)
        }

    }

    private fun midpoint(a: Int, b: Int): Int {
        val ab = a + b
        return ab / 2
    }

    private fun computeStart(scrollY: Int): Float {
        return if (scrollY <= (this.parentHeight / 2)) {
            (this.parentHeight / 2).toFloat()
        } else {
            // Dividing and then multiplying in floats returns scrollY itself, up to rounding, not
            // a multiple of stepSize.
            val startY = (scrollY * 1.0f / stepSize) * stepSize
            startY
        }
    }

    private fun computeEnd(endynoscroll: Int): Float {
        var scrollY = 0f
        if (stepSize != 0f) {
            scrollY = (endynoscroll * 1.0f / stepSize) * stepSize + stepSize
        }
        return scrollY
    }

    /**
     * Alpha rises from 0 at scrollY to 150 at half a window below it, and falls toward 0 at endY;
     * e.g. parentHeight 1000 and scrollY 0 give alpha 75 at y 250. Values outside that range are
     * not clamped here.
     */
    private fun computeAlpha(y: Float, scrollY: Int, endY: Float, parentHeight: Int): Int {
        val alpha: Int
        val alphaScale = 150.0f

        val halfHeight = parentHeight / 2
        if (y <= scrollY + halfHeight) {
            alpha = ((y - scrollY) / halfHeight.toFloat() * alphaScale).toInt()
        } else {
            alpha = ((y - endY) / halfHeight.toFloat() * -alphaScale).toInt()

        }
        return alpha
    }


    private val scrollBar: BaseColorScrollBar
        get() = parent as BaseColorScrollBar

    companion object {
        /**
         * Kept in the companion, so all instances read and write one shared step.
         */
        private var stepSize = 150.0f
    }
}
