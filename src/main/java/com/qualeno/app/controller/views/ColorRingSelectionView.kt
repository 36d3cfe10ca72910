/*
 * Hue ring control built on RingSelectionView. It draws a sweep-gradient colour ring rotated to
 * the current angle, overlays a radial white fade, and adds a black tick mark. updateAngle stores
 * the angle and redraws, then notifies the angle listener and the inherited resize listener. The
 * base class's tap and touch hooks animate the ring or report to the same listener. The ring's
 * saturation and value drop to 0.4 when centerButtonState is false.
 */
package com.qualeno.app.controller.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import com.qualeno.app.util.ViewUtil
import com.qualeno.core.util.MathUtil
import com.qualeno.lifx.R

class ColorRingSelectionView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : RingSelectionView(context, attrs, defStyleAttr) {

    private val gradientPaint2 = Paint()
    private var angleListener: OnAngleChangedListener? = null

    override fun readStyle(a: TypedArray) {}

    override fun updateAngle(angle: Float, fromUser: Boolean) {
        // The angle passes through MathUtil.loop with bounds 0 and 6.2831855 before being stored.
        val ringAngle = MathUtil.loop(angle, 0.0f, 6.2831855f)
        this.ringAngle = ringAngle
        postInvalidate()

        // The listener receives the raw angle passed in, not the wrapped ringAngle.
        angleListener?.onAngleChanged(this, angle, fromUser)

        // The resize listener is called on every angle update, with height first and width second.
        resizeListener?.onResized(height, width)
    }

    fun setOnAngleChangedListener(listener: OnAngleChangedListener) {
        angleListener = listener
    }

    override fun drawContent(canvas: Canvas) {
        // Draws when isDesignMode() is true or the view is not in the layout editor.
        if (isDesignMode() || !isInEditMode) {
            val radiusOfPie = radius
            val strokeRadius = RingSelectionView.strokeWidthFor(radiusOfPie)
            // A new shader is built on every draw, so ringAngle and centerButtonState changes show
            // at once.
            val colorShader = ColorShader.Companion.createRingShader(width, height, ringAngle,
                    if (centerButtonState) 1f else 0.4f, if (centerButtonState) 1f else 0.4f, null)

            val gradientColors2 = intArrayOf(Color.WHITE, Color.TRANSPARENT)
            val gradientStops2 = floatArrayOf(0.55f, 1f)
            // Stays white out to 55% of the radius, then fades to transparent at the edge,
            // lightening the inner side of the ring stroke.
            val gradient2 = RadialGradient((width / 2).toFloat(), (height / 2).toFloat(), radiusOfPie.toFloat(), gradientColors2, gradientStops2, Shader.TileMode.CLAMP)

            paint.strokeCap = Paint.Cap.ROUND
            paint.shader = colorShader
            paint.isAntiAlias = true
            paint.strokeWidth = strokeRadius.toFloat()
            paint.style = Paint.Style.STROKE
            paint.alpha = ringAlpha


            // The bounds use width on both axes, inset by half the stroke so the stroke stays
            // inside the view.
            canvas.drawArc(RectF(strokeRadius / 2, strokeRadius / 2,
                    (width - strokeRadius / 2),
                    (width - strokeRadius / 2)), RingSelectionView.startAngle().toFloat(), RingSelectionView.getSweepAngle().toFloat(), false, paint)


            gradientPaint2.shader = gradient2
            gradientPaint2.isAntiAlias = true
            gradientPaint2.strokeWidth = strokeRadius.toFloat()

            gradientPaint2.alpha = ringAlpha
            gradientPaint2.style = Paint.Style.STROKE

            gradientPaint2.strokeCap = Paint.Cap.ROUND

            // Same arc again, drawn on top with the white fade paint.
            canvas.drawArc(RectF(strokeRadius / 2, strokeRadius / 2,
                    (width - strokeRadius / 2),
                    (width - strokeRadius / 2)), RingSelectionView.startAngle().toFloat(), RingSelectionView.getSweepAngle().toFloat(), false, gradientPaint2)


            drawIndicator(canvas)
            drawControl(canvas, radiusOfPie, strokeRadius)
        }

    }

    /**
     * Offset of a ring position from the current angle; e.g. ringAngle 1.0 and ring 0.25 give
     * 0.75.
     */
    override fun ringToValue(ring: Float): Float {
        return ringAngle - ring
    }

    override fun normalizeTouchAngle(angle: Float): Float {

        var angle = wrapAngle(angle)

        return angle
    }

    private fun wrapAngle(angle: Float): Float {
        // Converts to degrees, wraps with bounds −90 and 270, then converts back to radians.
        return MathUtil.toRadians(MathUtil.loop(MathUtil.toDegrees(angle), -90.0f, 270.0f))
    }

    override fun onQuickTap(value: Float) {
        animateRingTo(value)
        // The listener learns the tapped value and the animationDuration the ring animates with.
        angleListener?.onAngleAnimated(this, value, true, animationDuration)
    }

    /**
     * A new touch reports onDragEnded to the listener.
     */
    override fun onTouchDown() {
        angleListener?.onDragEnded()
    }

    override fun onTouchUp() {
    }

    private fun drawIndicator(canvas: Canvas) {
        val strokeRadius = RingSelectionView.strokeWidthFor(radius)

        val indicatorPaint = Paint()
        indicatorPaint.style = Paint.Style.STROKE
        indicatorPaint.color = ResourcesCompat.getColor(resources, R.color.black, null)
        indicatorPaint.strokeWidth = strokeRadius / 20

        indicatorPaint.flags = Paint.ANTI_ALIAS_FLAG

        // The tick starts at the point ViewUtil.pointOnCircle returns for centre (h/2, h/2),
        // radius h/2 and −90, and runs strokeRadius downward, one pixel left of it.
        val p = ViewUtil.pointOnCircle(height / 2, height / 2, height / 2, -90.0f)

        canvas.drawLine((p.x - 1).toFloat(), p.y.toFloat(), (p.x - 1).toFloat(), (p.y + strokeRadius).toFloat(), indicatorPaint)
    }

    interface OnAngleChangedListener {
        fun onDragEnded()
        fun onAngleChanged(view: ColorRingSelectionView, angle: Float, fromUser: Boolean)

        fun onAngleAnimated(view: ColorRingSelectionView, value: Float, fromUser: Boolean, animationDuration: Long?)
    }
}
