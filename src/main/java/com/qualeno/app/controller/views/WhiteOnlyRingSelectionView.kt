package com.qualeno.app.controller.views

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.MotionEvent
import com.qualeno.core.util.MathUtil
import com.qualeno.lifx.R
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/**
 * Ring whose arc length shows a brightness fraction from 0 to 1, instead of selectable segments.
 */
open class WhiteOnlyRingSelectionView : RingSelectionView {

    private val outerPaint: Paint = Paint()
    private val indicatorPaint = Paint()

    private var segmentChangedListener: OnSegmentChangedListener? = null
    private var ringTapListener: OnRingTapListener? = null

    override var brightness = 0f
    private var brightnessBeforeTouch = 0f

    private var lastSegment = Integer.MIN_VALUE

    /**
     * Animates the brightness towards a tapped position
     */
    private var brightnessAnimator = AnimatorSet()

    interface OnSegmentChangedListener {

        /**
         * Raised when the user touches down on the ring. This is raised before the touch is handled
         * so you have time to do anything you want.
         */
        fun onSegmentChanged()

    }

    interface OnRingTapListener {
        fun onRingTapped(brightness: Float)
    }


    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun readStyle(typedArray: TypedArray) {}

    override fun updateAngle(angle: Float, touching: Boolean) {
        // Brightness is the fraction of the sweep. For a sweep of 280, a value of 140 gives 0.5.
        brightness = angleToBrightness(angle) / getSweepAngle()
        ringTapListener?.onRingTapped(brightness)

        postInvalidate()
    }


    override fun animateRingTo(angle: Float) {
        super.animateRingTo(angle)
        lastSegment = Integer.MIN_VALUE
    }

    override fun onTouchDown() {
        segmentChangedListener?.onSegmentChanged()
    }

    override fun onTouchUp() {}

    override fun drawContent(canvas: Canvas) {
        // Drawing is skipped in the layout editor unless isDesignMode() is true.
        if (isDesignMode() || !isInEditMode()) {

            val brightnessIndicatorStartGradient: Int = ResourcesCompat.getColor(
                getResources(),
                R.color.control_wheel_mini_brightness_indicator_start_gradient,
                null
            )
            val brightnessIndicatorEndGradient: Int = ResourcesCompat.getColor(
                getResources(),
                R.color.control_wheel_mini_brightness_indicator_end_gradient,
                null
            )
            val backgroundIndicatorStartGradient: Int = ResourcesCompat.getColor(
                getResources(),
                R.color.control_wheel_mini_background_start_gradient,
                null
            )
            val backgroundIndicatorEndGradient: Int = ResourcesCompat.getColor(
                getResources(),
                R.color.control_wheel_mini_background_end_gradient,
                null
            )


            val strokeWidth = strokeWidthFor(radius)


            outerPaint.setAntiAlias(true)
            outerPaint.setStyle(Paint.Style.STROKE)
            outerPaint.setStrokeWidth(strokeWidth)

            // Both gradients are centred 2 * strokeWidth below the view centre.
            val outerIndicatorGradient = SweepGradient(
                (getMeasuredWidth() / 2).toFloat(),
                getMeasuredHeight().toFloat() / 2 + 2 * strokeWidth,
                intArrayOf(
                    brightnessIndicatorStartGradient,
                    brightnessIndicatorEndGradient,
                ),
                null
            )
            val outerBackgroundGradient = SweepGradient(
                (getMeasuredWidth() / 2).toFloat(),
                getMeasuredHeight().toFloat() / 2 + 2 * strokeWidth,
                intArrayOf(
                    backgroundIndicatorStartGradient,
                    backgroundIndicatorEndGradient
                ),
                null
            )
            // The background arc covers the full sweep and is drawn before the indicator, so the
            // indicator lies on top.
            outerPaint.setShader(outerBackgroundGradient)
            outerPaint.setStrokeCap(Paint.Cap.ROUND)
            outerPaint.setAlpha(255)

            run { // Draw the background
                // Both sides use getWidth(), so the rect is square. The half-stroke inset keeps
                // the stroke inside the view.
                val targetRectOuter = RectF(
                    strokeWidth / 2,
                    strokeWidth / 2,
                    getWidth() - strokeWidth / 2,
                    getWidth() - strokeWidth / 2
                )
                canvas.drawArc(
                    targetRectOuter,
                    startAngle().toFloat(),
                    getSweepAngle().toFloat(),
                    false,
                    outerPaint
                )
            }

            indicatorPaint.setShader(outerIndicatorGradient)
            indicatorPaint.setAntiAlias(true)
            indicatorPaint.setStyle(Paint.Style.STROKE)
            indicatorPaint.setStrokeCap(Paint.Cap.ROUND)
            indicatorPaint.setAlpha(ringAlpha)

            // brightnessToSweep never returns less than 1% of the sweep, so the indicator is
            // always visible.
            val indicatorSweep = brightnessToSweep(brightness).toFloat()
            val indicatorStart: Float = startAngle().toFloat()


            run { // Draw the indicator
                indicatorPaint.setStrokeWidth(strokeWidth)

                val decimalFormat = DecimalFormat("#,##")
                decimalFormat.setRoundingMode(RoundingMode.CEILING)

                // The pattern has no fraction digits and rounds with CEILING, so 0.3 formats as
                // "1". Only a brightness of 0 or below yields a value inside nearZeroRange.
                val formattedBrightness = decimalFormat.format(brightness).toFloat()

                if(nearZeroRange.contains(formattedBrightness.toDouble())) {
                    val targetRect =  RectF(
                        strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getWidth() - strokeWidth / 2
                    )
                    // In this branch the arc starts 20 degrees earlier than the background arc.
                    canvas.drawArc(
                        targetRect,
                        indicatorStart - 20,
                        indicatorSweep,
                        false,
                        indicatorPaint
                    )
                } else {
                    indicatorPaint.setStrokeWidth(strokeWidth)
                    val targetRect = RectF(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getWidth() - strokeWidth / 2)
                    canvas.drawArc(targetRect,
                        indicatorStart, indicatorSweep, false, indicatorPaint)
                }

            }


            val radius = radius
            val strokeWidth2 = strokeWidthFor(radius)

            // The control is drawn last so it sits above both arcs.
            drawControl(canvas, radius, strokeWidth2)
        }
    }

    override fun onQuickTap(angle: Float) {
        // User tapped the ring. Animate brightness towards that
        centerButtonState = true
        animateBrightnessTo(angle)
        ringTapListener?.onRingTapped(brightness)
    }

    /**
     * @param angle User touch angle
     *
     * Changes the brightness to the angle selected
     */
    private fun animateBrightnessTo(angle: Float) {
        // The target brightness is set at once, while the animator runs from the brightness
        // captured at touch down.
        val tempSelectedBrightness: Float =
            angleToBrightness(angle) / getSweepAngle()
        val animator = ValueAnimator.ofFloat(brightnessBeforeTouch, tempSelectedBrightness)
        animator.addUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            brightness = animation.getAnimatedValue() as Float
            invalidate()
        })
        brightnessAnimator.cancel()
        brightnessAnimator = AnimatorSet()
        brightnessAnimator.play(animator)

        // The tap animation lasts 300 ms.
        brightnessAnimator.setDuration(300)
        brightnessAnimator.start()


        // This is set after start(), so a caller reading brightness right away sees the
        // target. Update callbacks then overwrite it frame by frame.
        brightness = tempSelectedBrightness
    }

    private fun angleToBrightness(angle: Float): Float {
        var angleAsBrightness = 0f

        val degreeAngle = 340
        val lowDegreeAngle = ringToValue(angle)
        // The angle is wrapped into [0, 2π) before it is scaled to the 0..340 scale.
        val radAngle = MathUtil.loop(lowDegreeAngle, 0f, 2f * PI.toFloat())
        // A full turn rounds to 340, and % maps it back to 0. For example, π gives round(0.5 *
        // 340) = 170.
        val degreeTap = Math.round(radAngle / (2f * PI.toFloat()) * degreeAngle) % degreeAngle
        val mid360 = degreeAngle
        val mid180 = getSweepAngle() / 2

        // 200..340 maps to 0..140. 0..mid180 maps to mid180 + degreeTap. mid180..180 gives the
        // full sweep. Anything else returns 0.
        if(200 <= degreeTap && mid360 >= degreeTap) {
            val v: Float = Math.abs((degreeTap - 200)).toFloat()
            angleAsBrightness = v
        } else if (mid180 >= degreeTap && 0 <= degreeTap) {
            val v: Float = (mid180 + degreeTap).toFloat()
            angleAsBrightness = v
        } else if (mid180 <= degreeTap && 180 >= degreeTap) {
            val v: Float = getSweepAngle().toFloat()
            angleAsBrightness = v
        }

        return angleAsBrightness
    }



    override fun normalizeTouchAngle(angle: Float): Float {
        return angle
    }

    /**
     * Sets the listener notified with the new brightness when the ring is tapped or dragged.
     */
    fun setOnRingTappedListener(listener: OnRingTapListener) {
        ringTapListener = listener
    }

    /**
     * Converts a brightness value (0-1) to the length of an arc (0-the value returned from getSweepAngle()
     *
     * @param brightness
     *            the brightness to convert
     * @return an arc length as a float of range 0..getSweepAngle()
     * @see RingSelectionView.getSweepAngle
     */
    private fun brightnessToSweep(brightness: Float): Float {
        var output = brightness
        // At or below 0.01 the arc is held at 1% of the sweep. For a sweep of 280 that is 2.8
        // degrees.
        if (brightness <= 0.01) {
            output = 1f * getSweepAngle() * 0.01f
        } else {
            output *= getSweepAngle()
        }

        return output
    }

    /**
     * Converts the angle around the dial, to the angle of the value shown.
     *
     * @param angle
     *            the angle around the dial in radians
     * @return the value shown in the dial in radians
     */
    override
    fun ringToValue(angle: Float): Float {
        // Both the ring angle and the input are in radians.
        return ringAngle - angle
    }

    companion object {
        /**
         * An inclusive range on both ends.
         */
        private val nearZeroRange = 0.00..0.02
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {


        val viewWidth: Float = getWidth().toFloat()
        val viewHeight: Float = getHeight().toFloat()

        // Maps the touch to -1..1 on each axis, with the view centre at (0, 0). Each axis is
        // scaled by its own size.
        val x: Float = (event.getX() * 2.0f / viewWidth - 1)
        val y: Float = (event.getY() * 2.0f / viewHeight - 1.0f)

        var output = false

        when (event.getActionMasked()) {
            MotionEvent.ACTION_DOWN -> {
                // Make sure to trigger the call before touch event handling

                onTouchDown()
                output = handleTouch(event.getAction(), atan2(y, x))

            }

            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> output =
                handleTouch(event.getAction(), atan2(y, x))

            // Cancel only clears the touching flag and reports the event as not consumed.
            MotionEvent.ACTION_CANCEL -> {
                setTouchingRing(false)
            }
            else -> {}
        }

        return output
    }

    override fun handleTouch(action: Int, touchAngleRad: Float): Boolean {
        var touchAngleRad = touchAngleRad
        var consumed = false

        //Rotate so the 0deg is down
        touchAngleRad += (Math.PI / 2.0f).toFloat()

        // Normalize the touch angle
        touchAngleRad = normalizeTouchAngle(touchAngleRad)

        // After the quarter turn is undone, touchAngleDeg equals the raw atan2 angle in degrees,
        // while touchAngleRad keeps the rotation.
        var touchAngleDeg = MathUtil.toDegrees(touchAngleRad)
        touchAngleDeg -= 90


        // if touch type is ACTION_DOWN, set the first touch position
        if (action == MotionEvent.ACTION_DOWN) {
            // Kept for the whole gesture, so MOVE and UP are routed by where the touch began.
            firstTouchAngle = touchAngleDeg
        }

        // determine if touch started inside brightness ring
        if (isInRingRange(firstTouchAngle)) {
            // Gestures that start inside isInRingRange go to handleSpringAction. All others use
            // the tap and drag logic below.
            consumed = handleSpringAction(action)
        } else {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // Start recording the start time for quick tap
                    setTouchingRing(true)
                    lastTouchAngle = touchAngleRad
                    // This is the start value for the tap animation in animateBrightnessTo.
                    brightnessBeforeTouch =
                        brightness

                    startTapTime = System.currentTimeMillis()
                    consumed = true
                }

                MotionEvent.ACTION_UP -> {
                    // Check if started and stopped within tap range
                    setTouchingRing(false)

                    //If we're in our quick tap interval, do a quick animation to here
                    if(startTapTime != NO_TOUCH_TIME && System.currentTimeMillis() - startTapTime < 400) {
                        onQuickTap(ringToValue(touchAngleRad))
                    } else {
                        onTouchUp()
                    }
                    startTapTime = NO_TOUCH_TIME
                    // UP always reports not consumed in this branch.
                    consumed = false
                }

                MotionEvent.ACTION_MOVE -> {

                    // Too many events and moved too far - we're not quick tapping
                    // do logic so we update position if they're holding for a while

                    if(startTapTime != NO_TOUCH_TIME && abs(lastTouchAngle - touchAngleRad) > 0.01) {
                        startTapTime = NO_TOUCH_TIME
                    }

                    if(startTapTime == NO_TOUCH_TIME || System.currentTimeMillis() - startTapTime > 400) {
                        updateAngle(ringToValue(touchAngleRad), true)
                    }

                    lastTouchAngle = touchAngleRad
                    consumed = true
                }
            }
        }
        return consumed
    }
}
