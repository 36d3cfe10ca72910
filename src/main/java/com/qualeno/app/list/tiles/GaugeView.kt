/*
 * Draws a round gauge tile: a ring outline with a progress arc running clockwise from the top, and
 * inside it either a tinted drawable or three pulsing dots while initialDiscovery is set. Each
 * property setter invalidates the view, and most also request layout, so callers only assign
 * values and the next onDraw picks them up. onMeasure derives the stroke width from the measured
 * width, and every drawing step sizes itself from the width alone.
 */
package com.qualeno.app.list.tiles

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.AttributeSet
import android.view.View
import com.qualeno.app.controller.views.ColorShader
import com.qualeno.lifx.R

class GaugeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    companion object {
        val maxProgress = 100
        val maxAlpha = 255
        val dotCount = 3

        // Dots fade in one after another, stay bright once passed and all fade out in the last step
        fun getDotAlpha(progress: Float, dotId: Int): Int {
            // The cycle is dotCount + 1 = 4 units long and m = progress % 4; with progress 1.5,
            // dot 0 is passed so 255, dot 1 fades in at 100 + 155 * 0.5 = 177, and dot 2 waits at
            // 100, while progress 3.25 gives all three the fade-out value 100 + 155 * 0.75 = 216.
            // Alpha stays within 100..255.
            return when {
                ((progress % (dotCount + 1)) > dotCount) -> (maxProgress + (maxAlpha - maxProgress) * (1 - progress % 1)).toInt()
                ((progress % (dotCount + 1)) > dotId && (progress % (dotCount + 1)) < (dotId + 1)) -> (maxProgress + (maxAlpha - maxProgress) * ((progress % (dotCount + 1)) % 1)).toInt()
                ((progress % (dotCount + 1)) > (dotId + 1)) -> maxAlpha
                else -> maxProgress
            }
        }
    }

    val insetFactor = 3.5f

    /**
     * Ring stroke color, read only by drawCircleOutline.
     */
    var circleColor = 0
        set(value) {
        field = value
        invalidate()
        requestLayout()
    }

    var initialDiscovery = false
        set(value) {
        field=value
        invalidate()
        requestLayout()
    }

    /**
     * Animation position passed to getDotAlpha, used only while initialDiscovery is true.
     */
    var initialDiscoveryState = 0f
        set(value) {
        field = value
        invalidate()
        requestLayout()
    }

    /**
     * The first color tints the drawable; two or more colors give the arc a shader, and exactly
     * one gives it a solid color.
     */
    var arcColors = listOf<Int>()
        set(value) {
        field = value
        invalidate()
        requestLayout()
    }
    /**
     * Fraction of a full turn, so 0.5 draws a half circle; zero or below draws no arc.
     */
    var arc = 0f
        set(value) {
        field = value
        invalidate()
        requestLayout()
    }

    val progressPaint = Paint().apply {
        style = Paint.Style.FILL
        flags = Paint.ANTI_ALIAS_FLAG
        color = ResourcesCompat.getColor(context.resources, R.color.lifx_gray, null)
    }
    val circlePaint = Paint().apply {
        style = Paint.Style.STROKE
        flags = Paint.ANTI_ALIAS_FLAG
    }
    val arcPaint = Paint().apply {
        style = Paint.Style.STROKE
        flags = Paint.ANTI_ALIAS_FLAG
        strokeCap = Paint.Cap.ROUND
    }

    var drawable : Drawable? = null
        set(value) {
        field = value
        invalidate()
    }

    /**
     * Replaced by width / 25 on every measure, so 6 applies only before the first measure.
     */
    var strokedWith = 6f

    override fun onDraw(canvas: Canvas) {
        // Dots and drawable are alternatives, and the ring and arc are drawn after either so they
        // sit on top. Width 300 gives stroke 12 and dots at x = 100, 150, 200, y = 150, radius 30
        // - 12 = 18.
        if (initialDiscovery) for (i in 0 until dotCount) {
            progressPaint.alpha = getDotAlpha(initialDiscoveryState, i)
            canvas.drawCircle(
                    measuredWidth / dotCount + (measuredWidth / (dotCount * 2)).toFloat() * i,
                    (measuredWidth / 2).toFloat(),
                    measuredWidth / 10 - strokedWith,
                    progressPaint)
        } else {
            drawDrawable(canvas)
        }
        drawCircleOutline(canvas)
        drawArc(canvas)
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        strokedWith = measuredWidth / 25f
    }


    private fun drawCircleOutline(canvas: Canvas) {
        circlePaint.color = circleColor
        circlePaint.strokeWidth = strokedWith
        // The radius is half the width minus one stroke; because the stroke straddles the path,
        // width 300 puts the ring between 132 and 144 from the centre.
        canvas.drawCircle((measuredWidth / 2).toFloat(), (measuredWidth / 2).toFloat(), measuredWidth / 2 - strokedWith, circlePaint)
    }

    private fun drawDrawable(canvas: Canvas) {
        // Each side is inset by size / 3.5, so a 350-wide view bounds the drawable from 100 to
        // 250.
        drawable?.setBounds((measuredWidth / insetFactor).toInt(), (measuredHeight / insetFactor).toInt(),
                measuredWidth - (measuredWidth / insetFactor).toInt(),
                measuredHeight - (measuredHeight / insetFactor).toInt())
        drawable?.let {
            if (arcColors.isNotEmpty()) DrawableCompat.setTint(it, arcColors.first())
        }
        drawable?.draw(canvas)
    }

    private fun drawArc(canvas: Canvas) {
        if (arc > 0) {
            // Capped at 359 degrees, so arc 0.5 sweeps 180 and arc 1 or more sweeps 359.
            val sweep = minOf(359f, arc * 360)
            if (arcColors.size >= 2) {
                arcPaint.shader = ColorShader.createFromColors(width, height,
                        arcColors.mapIndexed { i, _ -> i * (1f / arcColors.size) }.toFloatArray(),
                        arcColors)
            } else {
                arcPaint.color = if (arcColors.isEmpty()) 0 else arcColors.first()
                // Clears any shader left over from an earlier draw with several colors, since a
                // paint's shader would override the solid color.
                arcPaint.shader = null
            }
            arcPaint.strokeWidth = strokedWith

            val radius = measuredWidth / 2 - strokedWith
            val oval = RectF().apply {
                set(measuredWidth / 2 - radius, measuredWidth / 2 - radius,
                        measuredWidth / 2 + radius, measuredWidth / 2 + radius)
            }

            val path = Path()
            // Starts at -90 degrees, the top, and uses the same radius as the ring so the arc lies
            // over it.
            path.arcTo(oval, -90f, sweep, true)

            canvas.drawPath(path, arcPaint)
        }
    }
}
