/*
 * Abstract circular control that turns touches into either a turn of a ring or a press of a power
 * button at its bottom. onTouchEvent converts the pointer position to an angle, and handleTouch
 * decides from the angle at ACTION_DOWN which path the whole gesture takes. On the button path a
 * spring shrinks the button and centerButtonState toggles on release. On the ring path angle
 * deltas go to the subclass's updateAngle, or a quick tap is reported. Subclasses supply drawing,
 * style reading and the angle-to-value mapping, while this class draws the power button and
 * divider ticks and animates the ring angle and alpha.
 */
package com.qualeno.app.controller.views

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.util.Property
import android.view.MotionEvent
import android.view.View
import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringSystem
import com.qualeno.app.util.resolveLabel
import com.qualeno.core.util.KelvinSegment
import com.qualeno.core.util.MathUtil
import com.qualeno.lifx.R
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

abstract class RingSelectionView : View {

    // Interfaces
    interface OnCenterButtonToggleListener {
        /**
         * Receives the state after it has changed, and is called only from updateCenterButton when
         * notifyListener is true.
         */
        fun onToggled(toggled: Boolean)
    }

    // Listeners
    protected var resizeListener: ElementResizeListener? = null
    private var centerButtonToggleListener: OnCenterButtonToggleListener? = null

    // Members
    private var sized = false

    /**
     * Set when a press starts inside the power-button zone and consumed on the matching ACTION_UP,
     * where it triggers the toggle.
     */
    private var pendingToggle = false
    protected var touchedRing: Boolean = false

    /**
     * Radians after normalizeTouchAngle; each ACTION_MOVE turns the ring by the difference from
     * this value and then stores the new one.
     */
    var lastTouchAngle = 0f
    /**
     * Degrees, fixed at ACTION_DOWN; it decides for the whole gesture whether touches go to the
     * power button or the ring, wherever the finger moves later.
     */
    var firstTouchAngle = 0f
    /**
     * Holds NO_TOUCH_TIME while no quick tap is possible; it is set at a ring ACTION_DOWN and
     * reset on ACTION_UP or once the finger moves more than 0.01 radians.
     */
    var startTapTime = NO_TOUCH_TIME

    /**
     * Milliseconds; the attribute is given in seconds, so the default 0.5 becomes 500.
     */
    protected var animationDuration: Long = 0
    /**
     * Assigned only when the style names an indicator drawable; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit protected var indicator: Bitmap
    private var unreachableColor: Int = 0
    /**
     * animateRingAlpha does nothing while this is 0, and it starts at 0, so toggles animate only
     * after something sets a non-zero value. Each alpha animation ends at 75 or 255.
     */
    var ringAlpha: Int = 0
    open var brightness = 0f
    var centerButtonState: Boolean = false
        protected set
    /**
     * Chooses between lightImage and groupImage in centerImage.
     */
    protected var lightTarget = true
    /**
     * setCenterImage replaces only this image; groupImage keeps its resource.
     */
    private var lightImage = R.drawable.control_light
    private var groupImage = R.drawable.control_group
    /**
     * Raw angle in radians. animateRingTo may push it below 0 or past 2π to take the shorter way,
     * and the angle getter wraps it with MathUtil.loop. Setting angle calls updateAngle with
     * animate false, while touch drags and the ANGLE animator pass true.
     */
    var ringAngle = 0f
    protected val paint = Paint()
    protected val targetRect = RectF()
    /**
     * Replaced on every toggle after the previous set is cancelled, so only one alpha animation
     * runs at a time.
     */
    private var animatorSet = AnimatorSet()

    private val iconPaint = Paint()
    private val gradientPaint = Paint()
    /**
     * Rests at 0 and moves to 1 while the power button is held; each update rescales the button
     * and redraws.
     */
    private lateinit var spring: Spring
    /**
     * Spring-driven scale applied only to the power button, around its centre, in drawControl; the
     * value is 1 at rest.
     */
    private var scaleX = 1f
    private var scaleY = 1f
    /**
     * Spring stiffness and damping handed to SpringConfig in initAttributes.
     */
    private val tension = 500
    private val friction = 20

    /**
     * Kelvin breakpoints in ascending order, read by segmentIndexForValue; the default holds a
     * single 2500 entry. Assigning a new list redraws the view.
     */
    var segments: List<KelvinSegment> = listOf(KelvinSegment().apply {
        value = 2500
        color = "#FFD1B8"
        label = "L_KELVIN_DISPLAY_NAME_ULTRA_WARM"
    })
        set(value) {
            field = value
            invalidate()
        }

    // Signals
    val radius: Int
        get() = height / 2

    protected val centerImage: Int
        get() = if (lightTarget) {
            lightImage
        } else {
            groupImage
        }

    /**
     * Divider tick width scales with the view, e.g. 10 pixels for a width of 480 (integer
     * division).
     */
    protected val powerButtonDividingLineWidth: Int
        get() = width / 48

    /**
     * Returns the angle in radians, normalized in [0..2pi]
     */
    var angle: Float
        get() = MathUtil.loop(ringAngle, 0f, Math.PI.toFloat() * 2)
        set(f) = updateAngle(f, false)

    /**
     * Creates a ring selection view with the given context and attributes.
     *
     * @param context  a [Context] object used to access application assets
     * @param attrs    an [AttributeSet] object used to access the XML attributes
     * @param defStyle an integer representing the base style attribute
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // initAttributes calls the abstract readStyle while this constructor runs, before subclass
        // property initializers have executed.
        initAttributes(context, attrs)
    }

    /** Draw in the layout editor too. */
    protected fun isDesignMode() = ENABLED

    // Protected
    protected fun setCenterImage(i: Int) {
        this.lightImage = i
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The first onDraw also notifies, so the listener can see the same size twice.
        notifyResize(w, h)
    }

    private fun notifyResize(width: Int, height: Int) {
        if (resizeListener != null) {
            // Arguments go in (height, width) order to match onResized.
            resizeListener!!.onResized(height, width)
        }
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(attrs, com.qualeno.app.R.styleable.ColorRingSelectionView, 0, 0)
        val resources = resources
        try {
            // Attributes are read by raw index: 5 holds the animation duration in seconds and 2
            // the indicator drawable.
            val animationDurationInSeconds = array.getFloat(5, 0.5f)
            animationDuration = (1000 * animationDurationInSeconds).toLong()

            val indicatorResource = array.getResourceId(2, 0)
            // A resource id of 0 means none was given, and indicator then stays uninitialized.
            if (indicatorResource != 0) {
                indicator = BitmapFactory.decodeResource(resources, indicatorResource)
            }

            unreachableColor = ResourcesCompat.getColor(resources,
                    R.color.control_wheel_unreachable, null)
            readStyle(array)

        } finally {
            // Recycled in finally so the TypedArray is released even when readStyle throws.
            array.recycle()
        }

        // Each view creates its own SpringSystem.
        spring = SpringSystem.create().createSpring()
        spring.setSpringConfig(SpringConfig(tension.toDouble(), friction.toDouble()))
        spring.addListener(object : SimpleSpringListener() {
            override fun onSpringUpdate(spring: Spring?) {
                if (spring != null) {
                    // A spring value of 0 gives scale 1, and at the pressed value 1 the button
                    // shrinks to 0.94 of its size around the point chosen in drawControl.
                    val scale = 1f - spring.currentValue.toFloat() * 0.06f
                    scaleX = scale
                    scaleY = scale
                    invalidate()
                }
            }
        })
    }

    /**
     * Draws divider ticks with bolt arcs at 130° and 50°, then the power button as a gradient disc
     * with a tinted icon. The button sits in the ring's stroke at the bottom and is scaled by the
     * spring.
     */
    protected fun drawControl(canvas: Canvas, radiusTouch: Int, strokeWidth: Float) {
        /**
         * Draw Separating lines to identify individual positions of power button
         */
        drawLine(canvas, radiusTouch, strokeWidth, POWER_BUTTON_ANGLE, powerButtonDividingLineWidth, true)
        drawLine(canvas, radiusTouch, strokeWidth, 180 - POWER_BUTTON_ANGLE, powerButtonDividingLineWidth, true,
                true)

        // Power button
        val power: RadialGradient
        val iconPaddingRatio = 3
        val visiblePowerOnBitmap: Bitmap
        val centerX: Float = (width / 2).toFloat()
        // Midpoint of the ring stroke at the bottom: height 800, radiusTouch 400 and stroke 100
        // give 400 + 400 - 50 = 750.
        val centerY: Float = (radiusTouch + height / 2 - strokeWidth / 2)
        val powerButtonFaceColor: Int
        // The spring scale is applied to the canvas directly, so anything the caller draws after
        // this call is scaled too unless it saves and restores the canvas.
        canvas.scale(scaleX, scaleY, centerX, centerY)

        val powerButtonGradientColorOnStart: Int
        val powerButtonGradientColorOnEnd: Int
        val powerButtonGradientColorOffStart: Int
        val powerButtonGradientColorOffEnd: Int
        powerButtonGradientColorOnStart = ResourcesCompat.getColor(resources, R.color.control_wheel_power_button_on_start_gradient, null)
        powerButtonGradientColorOnEnd = ResourcesCompat.getColor(resources, R.color.control_wheel_power_button_on_end_gradient, null)
        powerButtonGradientColorOffStart = ResourcesCompat.getColor(resources, R.color.control_wheel_power_button_off_start_gradient, null)
        powerButtonGradientColorOffEnd = ResourcesCompat.getColor(resources, R.color.control_wheel_power_button_off_end_gradient, null)
        val buttonGradientColor = intArrayOf(powerButtonGradientColorOnStart, powerButtonGradientColorOnEnd)
        val buttonGradientColorOff = intArrayOf(powerButtonGradientColorOffStart, powerButtonGradientColorOffEnd)
        // The face colour tints the icon, gray while the button is on and white while off; the
        // gradient pair follows the same state.
        powerButtonFaceColor = if (centerButtonState) ResourcesCompat.getColor(resources, R.color.gray, null) else Color.WHITE
        // The icon is decoded and rescaled on every call.
        visiblePowerOnBitmap = BitmapFactory.decodeResource(resources, R.drawable.power_button_icon)
        // The icon's side is a third of the stroke, e.g. 33 pixels for stroke 100, and topPadding
        // is then 33 / 12 = 2 pixels by integer division.
        val powerOnBitmap = Bitmap.createScaledBitmap(visiblePowerOnBitmap, (strokeWidth / iconPaddingRatio).toInt(), (strokeWidth / iconPaddingRatio).toInt(), false)
        val topPadding = (strokeWidth / iconPaddingRatio).toInt() / 12
        if (centerButtonState) {
            // The gradient is centred half a stroke above the button centre, with radius centerY /
            // 2 and clamped beyond it.
            power = RadialGradient(centerX, centerY - strokeWidth / 2, centerY / 2, buttonGradientColor, null, Shader.TileMode.CLAMP)
        } else {
            power = RadialGradient(centerX, centerY - strokeWidth / 2, centerY / 2, buttonGradientColorOff, null, Shader.TileMode.CLAMP)
        }
        gradientPaint.shader = power
        gradientPaint.isAntiAlias = true
        gradientPaint.strokeWidth = strokeWidth
        gradientPaint.style = Paint.Style.STROKE
        // A circle of radius 0.1 stroked at width strokeWidth paints a disc about strokeWidth
        // across, filled by the gradient.
        canvas.drawCircle(centerX, centerY, 0.1f, gradientPaint)
        // SRC_IN keeps the icon's shape and replaces its colours with the face colour.
        iconPaint.colorFilter = PorterDuffColorFilter(powerButtonFaceColor, PorterDuff.Mode.SRC_IN)
        iconPaint.isAntiAlias = true
        if (powerOnBitmap != null) {
            canvas.drawBitmap(powerOnBitmap, centerX - powerOnBitmap.width / 2,
                    centerY - powerOnBitmap.height / 2 + topPadding, iconPaint)
            canvas.scale(1f, 1f)
        }
    }

    /**
     * Builds a square centred on the box centre whose half-side is half the box diagonal: a 30×40
     * box has diagonal 50, so the square is 50×50. The corners may be given in either order.
     */
    private fun toSquareRect(left: Float, top: Float, right: Float, bottom: Float, rect: RectF) {
        val centerX = left + (right - left) / 2
        val centerY = top + (bottom - top) / 2
        val side = (Math.sqrt((right - left).toDouble() * (right - left) + (bottom - top).toDouble() * (bottom - top)) / 2).toFloat()
        rect.set(RectF(centerX - side, centerY - side, centerX + side, centerY + side))
    }

    /**
     * Works along a ray at angle degrees from the view centre, from one pixel inside the ring's
     * inner edge to one pixel past radiusTouch; radius 400 and stroke 100 give 299 to 401. Canvas
     * y points down, so angles run clockwise from the right.
     */
    protected fun drawLine(canvas: Canvas, radiusTouch: Int, strokeWidth: Float, angle: Int,
                           lineWidth: Int = 12, withArrow: Boolean = false, upArrow: Boolean = false) {
        val radians = Math.toRadians(angle.toDouble())
        val tickInnerR = (radiusTouch - strokeWidth - 1).toFloat()
        val tickOuterR = radiusTouch + 1

        val centerX = width / 2
        val centerY = height / 2
        val innerX = (centerX + tickInnerR * cos(radians)).toFloat()
        val innerY = (centerY + tickInnerR * sin(radians)).toFloat()

        val outerX = (centerX + tickOuterR * cos(radians)).toFloat()
        val outerY = (centerY + tickOuterR * sin(radians)).toFloat()
        val tickPaint = Paint()
        tickPaint.color = ResourcesCompat.getColor(resources, R.color.black,
                null)
        tickPaint.style = Paint.Style.STROKE
        tickPaint.strokeWidth = lineWidth.toFloat()
        tickPaint.isAntiAlias = true

        if (withArrow) {
            val circleRadius = strokeWidth / 10
            val gap = strokeWidth / 8

            // An arc from 68° sweeping 44° to 112°, centred on the bottom at 90°, is drawn in
            // black 2 pixels wider than the stroke. Its oval uses width for both sides, so it
            // follows the ring only in a square view.
            tickPaint.strokeWidth = 2 + strokeWidth
            canvas.drawArc(RectF(strokeWidth / 2,
                    strokeWidth / 2,
                    width - strokeWidth / 2,
                    width - strokeWidth / 2),
                    180 - 112f, 44f, false, tickPaint)

            tickPaint.strokeWidth = strokeWidth / 6

            val circlePath = Path()
            val circleArcRect = RectF()

            val boltArcRect = RectF()
            val boltCirclePath = Path()

            val startAngle: Float
            // The 50° tick passes upArrow and the 130° tick does not. Each draws a 180° arc
            // starting at 55° or 310° in the square built around the tick. Then it draws a 45° arc
            // with a thicker stroke in a second square shifted by gap.
            if (upArrow) {
                toSquareRect(outerX, outerY + circleRadius, innerX, innerY - circleRadius,
                        circleArcRect)
                circlePath.arcTo(circleArcRect, 55f, 180f)
                canvas.drawPath(circlePath, tickPaint)
                tickPaint.strokeWidth = strokeWidth / 4
                toSquareRect(outerX + gap, outerY + gap, innerX - gap, innerY - gap, boltArcRect)
                startAngle = 90f
            } else {
                toSquareRect(innerX, innerY - circleRadius, outerX, outerY + circleRadius,
                        circleArcRect)
                circlePath.arcTo(circleArcRect, 310f, 180f)
                canvas.drawPath(circlePath, tickPaint)
                tickPaint.strokeWidth = strokeWidth / 4
                toSquareRect(innerX + gap, innerY + gap, outerX + gap, outerY + gap, boltArcRect)
                startAngle = 50f
            }

            boltCirclePath.arcTo(boltArcRect, startAngle, 45f)
            canvas.drawPath(boltCirclePath, tickPaint)

        } else {
            // Without withArrow only a straight tick of lineWidth pixels is drawn.
            canvas.drawLine(innerX, innerY, outerX, outerY, tickPaint)
        }
    }

    /**
     * Called from onDraw on every frame.
     */
    protected abstract fun drawContent(canvas: Canvas)

    /**
     * Updates the angle of the ring selection graphic.
     *
     * @param newAngle the new angle we would like to set on the ring
     * @param animate  whether the change comes from touch or animation
     */
    abstract fun updateAngle(newAngle: Float, animate: Boolean)

    /**
     * Animates to newAngle the shorter way round. With ringAngle 0.2 and target 6.1, 6.1 - 2π ≈
     * -0.18 is closer, so the ring turns back by about 0.38 instead of forward by 5.9. Only one 2π
     * shift in each direction is tried.
     */
    protected open fun animateRingTo(newAngle: Float) {
        var endAngle: Float
        val max = PI
        endAngle = MathUtil.loop(newAngle, 0f, max.toFloat() * 2)

        val startAngle = ringAngle
        if (abs(endAngle - startAngle) > abs(endAngle + max.toFloat() * 2 - startAngle)) {
            endAngle += max.toFloat() * 2
        } else if (abs(endAngle - startAngle) > abs(endAngle - max.toFloat() * 2 - startAngle)) {
            endAngle -= max.toFloat() * 2
        }

        clearAnimation()
        // ANGLE reads ringAngle as the start value and feeds each frame to updateAngle with
        // animate true.
        ObjectAnimator.ofFloat(this, ANGLE, endAngle).setDuration(animationDuration).start()
    }

    fun setOnCenterButtonToggledListener(listener: OnCenterButtonToggleListener) {
        centerButtonToggleListener = listener
    }

    /**
     * Does nothing when the value is unchanged. The listener is called only when notifyListener is
     * true, and this method requests a redraw only in that case; otherwise the redraw comes from
     * the alpha animation, if it runs.
     */
    fun updateCenterButton(notifyListener: Boolean, newValue: Boolean) {
        if (newValue != centerButtonState) {
            centerButtonState = newValue
            animateRingAlpha()

            if (centerButtonToggleListener != null && notifyListener) {
                centerButtonToggleListener!!.onToggled(centerButtonState)
                invalidate()
            }
        }
    }

    /**
     * Fades ringAlpha from 75 to 255 when the button turns on and from 255 to 75 when it turns
     * off, over 300 ms. Cancelling the running set makes a quick second toggle jump to the new
     * start value.
     */
    private fun animateRingAlpha() {
        if (ringAlpha != 0) {
            animatorSet.cancel()
            animatorSet = AnimatorSet()
            if (centerButtonState) {
                val alphaAnim = ValueAnimator.ofInt(75, 255)
                alphaAnim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                        ringAlpha = valueAnimator.animatedValue as Int
                        this@RingSelectionView.invalidate()
                    }
                })
                animatorSet.play(alphaAnim)
            } else {
                val alphaAnim = ValueAnimator.ofInt(255, 75)
                alphaAnim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                        ringAlpha = valueAnimator.animatedValue as Int
                        this@RingSelectionView.invalidate()
                    }
                })
                animatorSet.play(alphaAnim)
            }

            animatorSet.duration = 300L
            animatorSet.start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The first draw repeats the resize notification, which covers a listener set after
        // onSizeChanged already ran.
        if (!sized) {
            sized = true
            notifyResize(width, height)
        }
        drawContent(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        var returnValue = false
        val x = event.x
        val y = event.y
        val minDimension = width
        // x is scaled by width and y by height into [-1, 1], so atan2 returns radians in (-π, π]
        // with 0 to the right and π/2 at the bottom: a touch at the bottom centre gives (0, 1) and
        // π/2.
        val xAdj = 2 * x / minDimension - 1
        val yAdj = 2 * y / height - 1
        val angle = Math.atan2(yAdj.toDouble(), xAdj.toDouble()).toFloat()


        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // onTouchDown runs before handleTouch, as handleTouch requires.
                onTouchDown()
                returnValue = handleTouch(MotionEvent.ACTION_DOWN, angle)
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE ->
                returnValue = handleTouch(event.action, angle)

            MotionEvent.ACTION_CANCEL -> {
                // Cancel only clears the ring flag; the spring and pendingToggle keep their
                // values.
                setTouchingRing(false)
                returnValue = false
            }
        }
        return returnValue
    }

    /**
     * Must be called AFTER onTouchDown in order to get proper values
     */
    protected open fun handleTouch(inputAction: Int, angle: Float): Boolean {
        val action: Int = inputAction
        // Adding π/2 moves zero to the top. If normalizeTouchAngle leaves the bottom touch's π
        // unchanged, it becomes 180°, minus 90 gives 90°, which is inside the power-button zone.
        var incrementedAngle: Float = angle + (Math.PI / 2).toFloat()
        incrementedAngle = normalizeTouchAngle(incrementedAngle)
        val degreeAngle = MathUtil.toDegrees(incrementedAngle) - 90

        if (action == MotionEvent.ACTION_DOWN) {
            firstTouchAngle = degreeAngle
        }

        // Only the down position is checked, so a press that starts on the button and ends
        // elsewhere still toggles it.
        if (isInRingRange(firstTouchAngle)) {
            return handleSpringAction(action)
        } else when (action) {
            MotionEvent.ACTION_DOWN -> {
                setTouchingRing(true)
                lastTouchAngle = incrementedAngle
                startTapTime = System.currentTimeMillis()
                return true
            }
            MotionEvent.ACTION_UP -> {
                setTouchingRing(false)

                val tapTime = System.currentTimeMillis() - startTapTime
                // A release within 400 ms with no movement that cleared startTapTime counts as a
                // quick tap and reports the value under the finger; any other release ends a drag
                // through onTouchUp.
                if (startTapTime == NO_TOUCH_TIME || tapTime >= 400) {
                    onTouchUp()
                } else {
                    onQuickTap(ringToValue(incrementedAngle))
                }

                startTapTime = NO_TOUCH_TIME
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                if (startTapTime != NO_TOUCH_TIME && abs(
                                lastTouchAngle - incrementedAngle) > 0.01) {
                    startTapTime = NO_TOUCH_TIME
                }
                // Relative drag: the ring turns by the angle the finger swept since the last
                // event, so grabbing it anywhere does not make it jump.
                val newAngle = ringAngle + (incrementedAngle - lastTouchAngle)
                updateAngle(newAngle, true)

                lastTouchAngle = incrementedAngle
                return true
            }
        }
        return false
    }

    internal fun isInRingRange(angle: Float): Boolean {
        // Degrees, inclusive, from 70 to 100; true sends the gesture to handleSpringAction, the
        // power-button path.
        return angle >= 70 && angle <= 100
    }

    fun setTouchingRing(m: Boolean) {
        if (m != touchedRing) {
            touchedRing = m
        }
    }

    /**
     * ACTION_DOWN presses the spring and arms the toggle. ACTION_UP releases it and flips
     * centerButtonState with listener notification. Any other action, including ACTION_MOVE,
     * returns false.
     */
    protected fun handleSpringAction(action: Int): Boolean {
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                spring.endValue = 1.0
                pendingToggle = true
                return true
            }

            MotionEvent.ACTION_UP -> {
                spring.endValue = 0.0
                if (pendingToggle) {
                    updateCenterButton(true, !centerButtonState)
                }
                pendingToggle = false
                return true
            }

            else -> return false
        }
    }

    /**
     * Returns the index of the last segment whose value is not above rawValue, and 0 for values
     * below the first segment. With segments 2500, 4000 and 6500, 5000 gives 1, 7000 gives 2 and
     * 1000 gives 0. Needs a non-empty list in ascending order.
     */
    fun segmentIndexForValue(rawValue: Int): Int {
        if (rawValue >= segments[0].value) {
            for (i in 1..segments.size - 1) {
                if (segments[i].value > rawValue) {
                    return i - 1
                }
            }
            return segments.size - 1
        } else {
            return 0
        }
    }

    /**
     * An index outside segments throws IndexOutOfBoundsException.
     */
    fun segmentValue(index: Int): Int {
        val segment = segments[index]
        return segment.value
    }

    fun segmentLabel(index: Int): String {
        val segment = segments.get(index)
        return segment.resolveLabel(context)
    }

    // Derived
    protected abstract fun ringToValue(angle: Float): Float

    /**
     * Receives the atan2 result plus π/2, which lies in (-π/2, 3π/2], and must return radians;
     * handleTouch uses the result for both the zone check and drag deltas.
     */
    protected abstract fun normalizeTouchAngle(incrementedAngle: Float): Float

    /**
     * Receives ringToValue of the release angle.
     */
    protected abstract fun onQuickTap(value: Float)

    protected abstract fun onTouchDown()

    protected abstract fun onTouchUp()

    /**
     * Called during construction while the TypedArray is still open; it is recycled right after.
     */
    protected abstract fun readStyle(array: TypedArray)

    // Boilerplate
    interface ElementResizeListener {
        fun onResized(height: Int, width: Int)
    }

    companion object {

        val ENABLED = false
        /**
         * Animatable property used by animateRingTo. get returns the raw ringAngle, set passes the
         * value to updateAngle with animate true, and null values are ignored.
         */
        private val ANGLE = object : Property<RingSelectionView, Float>(Float::class.java, "angle") {
            override fun get(view: RingSelectionView): Float {
                return view.ringAngle
            }

            override operator fun set(view: RingSelectionView, value: Float?) {
                if (value != null) {
                    view.updateAngle(value, true)
                }
            }
        }

        /**
         * Long.MIN_VALUE cannot be a real currentTimeMillis value, so it marks that no tap is in
         * progress.
         */
        var NO_TOUCH_TIME = java.lang.Long.MIN_VALUE
        /**
         * The dividers sit at 130° and 180 - 130 = 50°, leaving an 80° gap at the bottom, and 360
         * - 80 = 280 is the sweep returned by getSweepAngle.
         */
        private var TOUCH_ANGLE_LIMIT = 280
        private var POWER_BUTTON_ANGLE = 130

        /** The ring runs clockwise from the power button's right edge, round to its left edge. */
        fun startAngle(): Int = POWER_BUTTON_ANGLE

        fun getSweepAngle(): Int = TOUCH_ANGLE_LIMIT

        /** The ring's stroke is a quarter of its radius, e.g. 100 for a radius of 400. */
        fun strokeWidthFor(radius: Int): Float = radius / 4f

        /**
         * The radius minus a quarter of it, e.g. 300 for a radius of 400.
         */
        fun innerRadius(radius: Int): Float = radius - strokeWidthFor(radius)

        /**
         * Scales kelvin by 3 / 6.5: 13 gives 6.0, and 2500 gives about 1153.8.
         */
        fun kelvinToLevel(kelvin: Int): Float {
            val max = 6.5f
            return 3f * kelvin / max
        }
    }
}
