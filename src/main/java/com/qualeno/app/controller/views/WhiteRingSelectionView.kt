/*
 * Shows a ring of coloured segments that the user turns to pick one. The ring angle, in radians,
 * decides which segment sits at the top, and drawing, touch handling and the listener all derive
 * the segment from that angle. updateAngle wraps the angle and tells the listener only when the
 * segment changes. Releasing or tapping animates the ring so the chosen segment is centred, and
 * animateRingTo resets change tracking. drawContent paints the segment arcs with a gap between 70
 * degrees and startAngle() - 30, then the dividers, the top indicator and the centre control.
 */
package com.qualeno.app.controller.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import com.qualeno.app.util.ViewUtil
import com.qualeno.core.util.MathUtil
import com.qualeno.lifx.R
import java.util.Locale
import kotlin.math.roundToInt

class WhiteRingSelectionView : RingSelectionView {

    interface OnSegmentChangedListener {

        /**
         * Called when the segment the user has selected has been changed.
         *
         * @param selection
         * the RingSelectionView instance
         * @param segment
         * the new segment selected
         */
        fun onSegmentSelected(selection: WhiteRingSelectionView?, segment: Int, fromUser: Boolean)

        /**
         * Raised when the user touches down on the ring. This is raised before the touch is handled
         * so you have time to do anything you want.
         */
        fun onSegmentChanged()
    }

    private var segmentChangedListener: OnSegmentChangedListener? = null

    private val segmentPaint = Paint()

    /**
     * Holds the segment last reported to the listener. Integer.MIN_VALUE matches no real segment,
     * so the next updateAngle after a reset always fires onSegmentSelected.
     */
    private var lastSegment = Integer.MIN_VALUE

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun readStyle(typedArray: TypedArray) {}

    override fun updateAngle(angle: Float, touching: Boolean) {
        // Wraps the angle into 0..2π so that segmentForAngle and drawing see one range; for
        // example, -π/2 becomes 3π/2.
        ringAngle = MathUtil.loop(angle, 0f, (Math.PI * 2f).toFloat())
        postInvalidate()

        // fire only the on seg selected listener for ringAngle change event which is not
        // due to segment selection
        // by comparing lastSegment != currentSegment
        // fire the seg selected listener only if segmentChangedListener exists
        if( segmentChangedListener != null){
            val currentSegment = getSegment()
            // Reports once per segment change rather than on every angle update during a drag, and
            // passes touching through as fromUser.
            if(lastSegment != currentSegment){
                segmentChangedListener?.onSegmentSelected(this, currentSegment, touching )
                lastSegment = currentSegment
                return
            }
        }

    }

    /**
     * Sets the listener notified when the segment selected has changed.
     */
    fun setOnSegmentChangedListener(listener: OnSegmentChangedListener) {
        segmentChangedListener = listener
    }

    override fun animateRingTo(angle: Float) {
        super.animateRingTo(angle)
        // Forgets the last reported segment, so the next updateAngle reports its segment even if
        // it is unchanged.
        lastSegment = Integer.MIN_VALUE
    }

    override fun onTouchDown() {
        segmentChangedListener?.onSegmentChanged()
    }

    override fun onTouchUp() {
        // Settles the ring onto whichever segment is nearest the top when the finger lifts.
        animateRingAlpha()
    }

    /**
     * Returns the segment number the angle lies within. Angles start at 0 for the first element
     * and increment clockwise. The highest angle is element array#-1
     *
     * @param ringAngle
     * the current angle
     * @return an integer ranging from 0 to [.getSegments] - 1 lying within the ringAngle
     */
    private fun segmentForAngle(ringAngle: Float): Int {
        return if (segments.isEmpty()) {
            0
        } else {
            // The angle is negated because the ring turns opposite to segment order; rounding
            // picks the nearest segment and the modulo folds the top of the circle back to 0. With
            // 4 segments, ringAngle -1.0 gives 1.0 / 2π × 4 = 0.64, which is segment 1; ringAngle
            // -6.0 gives 3.82, rounded to 4, which wraps to 0.
            val loopedAngle = MathUtil.loop(-ringAngle, 0f, (Math.PI * 2).toFloat())
            Math.round(loopedAngle / (Math.PI * 2).toFloat() * segments.size) % segments.size
        }
    }

    /**
     * The currently selected segment number
     *
     * @return The currently selected segment number
     */
    fun getSegment(): Int {
        return segmentForAngle(ringAngle)
    }

    /**
     * Sets the currently selected segment.
     *
     * @param segment
     * the segment number. Must be between 0 and number of segments -1.
     */
    fun setSegment(segment: Int) {
        if (segment < 0 || segment >= segments.size) {
            throw IllegalArgumentException(
                String.format(
                    Locale.getDefault(), "Segment must be between 0 and %d, not %d", segments.size, segment
                )
            )
        }

        // Calls are ignored while the user touches the ring, so a programmatic selection does not
        // fight the drag. Segment 1 of 4 maps to -π/2, which updateAngle wraps to 3π/2 and
        // segmentForAngle maps back to 1.
        if (!touchedRing) {
            updateAngle(-segment * (Math.PI * 2).toFloat() / segments.size, false)
        }
    }

    override fun drawContent(canvas: Canvas) {
        if (isDesignMode() || !isInEditMode()) {
            val radius = radius
            val strokeWidth = strokeWidthFor(radius)

            paint.setAntiAlias(true)
            paint.setStyle(Paint.Style.STROKE)
            paint.setStrokeWidth(strokeWidth)
            paint.setStrokeCap(Paint.Cap.BUTT)

            val segmentAngle = (360.0f / segments.size)
            // Canvas angles start at 3 o'clock and run clockwise, so -90 points up, and
            // subtracting half a segment centres the selected segment there. With 4 segments and
            // ringAngle 0, the first arc spans -135 to -45.
            var angle = (MathUtil.toDegrees(ringAngle) - 90 - segmentAngle / 2)

            targetRect.set(
                strokeWidth / 2,
                strokeWidth / 2,
                getWidth() - strokeWidth / 2,
                getWidth() - strokeWidth / 2
            )

            for (i in segments.indices) {
                val segment = segments.get(i)
                paint.setColor(segment.uiColor)
                paint.setAlpha(ringAlpha)

                val fixedStartAngle = startAngle() - 30
                val fixedEndAngle = angle % 360 + segmentAngle
                // Kotlin's % keeps the sign of the dividend, so a negative start never falls
                // inside the 70..startAngle() - 30 band. Only arcs whose ends land in that band
                // are trimmed or skipped.
                val inKelvinRangeStart = isAngleInRange(angle % 360, 70, fixedStartAngle)
                val inKelvinRangeEnd =
                    isAngleInRange(fixedEndAngle, 70, fixedStartAngle)
                // When both ends are inside the band, the segment lies wholly in the gap and is
                // not drawn.
                if (inKelvinRangeStart && inKelvinRangeEnd) {
                }  else if (inKelvinRangeStart && !inKelvinRangeEnd) {
                    // When the start is inside and the end outside, the arc is drawn from the
                    // band's upper edge with its sweep shortened by the part lying in the band.
                    val customEndAngle = segmentAngle - (fixedStartAngle - angle % 360)
                    canvas.drawArc(
                        targetRect, (startAngle() - 30).toFloat(), customEndAngle,
                        false, paint
                    )

                } else if (!inKelvinRangeStart && inKelvinRangeEnd) {
                    val customAngleStart = angle % 360
                    // When only the end is inside, the sweep stops at 70 degrees.
                    val customEndAngle = 70 - customAngleStart
                    canvas.drawArc(targetRect, customAngleStart, customEndAngle, false, paint)

                } else {
                    canvas.drawArc(targetRect, angle % 360, segmentAngle, false, paint)
                }
                angle += segmentAngle

            }
            // angle has advanced by a full 360 in the loop above, so the dividers land on the same
            // segment boundaries one turn later.
            for (i in segments.indices) {
                drawLine(
                    canvas, radius, strokeWidth, angle.toInt(),
                    (powerButtonDividingLineWidth / 2)
                )
                angle += segmentAngle
            }

            drawIndicatorLines(canvas)

            drawControl(canvas, radius, strokeWidthFor(radius))
        }
    }

    /**
     * Draws the indicator marking the selected segment at the top of the ring.
     */
    private fun drawIndicatorLines(canvas: Canvas) {
        if (segments.isEmpty()) return
        val radius = radius
        val strokeWidth: Float = strokeWidthFor(radius)

        // These are integer degrees, one less than a segment. With 4 segments this gives 89, so
        // the indicator runs from -135 to -46, centred just left of straight up.
        val lineLength = ((360 / segments.size) - 1)

        val lineInitialStartAngle = -90 - (lineLength / 2) - 1
        val lineInitialEndAngle = lineInitialStartAngle + lineLength

        // All offsets and widths of the indicator scale from this value, which is a 22nd of the
        // ring stroke.
        val lineDivisionHeight = strokeWidth / 22.0f

        val lineStartPointOnCircle =
            ViewUtil.pointOnCircle(radius, radius, radius, lineInitialStartAngle.toFloat()) // outer line start point
        val lineEndPointOnCircle =
            ViewUtil.pointOnCircle(radius, radius, radius, lineInitialEndAngle.toFloat()) // outer line end point
        val innerStartPointOnCircle =
            ViewUtil.pointOnCircle(
                radius,
                radius,
                (getHeight() * 0.28f).roundToInt(),
                lineInitialStartAngle.toFloat()
            )   // inner line start point
        val innerEndPointOnCircle =
            ViewUtil.pointOnCircle(
                radius,
                radius,
                (getHeight() * 0.28f).roundToInt(),
                lineInitialEndAngle.toFloat()
            )     // inner line end point


        // The first pass draws the shadow-coloured outline with a drop shadow, and the second pass
        // below redraws it in white on top.
        segmentPaint.setStyle(Paint.Style.STROKE)
        segmentPaint.setColor(
            ResourcesCompat.getColor(
                getResources(),
                R.color.kelvin_indicator_background_shadow,
                null
            )
        )
        segmentPaint.setStrokeWidth(lineDivisionHeight)

        segmentPaint.setFlags(Paint.ANTI_ALIAS_FLAG)
        segmentPaint.setShadowLayer(
            lineDivisionHeight,
            0f,
            lineDivisionHeight / 3,
            ResourcesCompat.getColor(
                getResources(),
                R.color.kelvin_indicator_background_shadow,
                null
            )
        )
        drawCurvedLine(
            (lineDivisionHeight).toInt() + lineStartPointOnCircle.x,
            (lineDivisionHeight / 2).toInt() + lineStartPointOnCircle.y,
            lineEndPointOnCircle.x - (lineDivisionHeight).toInt(),
            (lineDivisionHeight / 2).toInt() + lineEndPointOnCircle.y,
            (1.6f * lineDivisionHeight).toInt(),
            canvas,
            segmentPaint
        )
        drawCurvedLine(
            (lineDivisionHeight / 2).toInt() + innerStartPointOnCircle.x,
            (lineDivisionHeight / 4).toInt() + innerStartPointOnCircle.y,
            innerEndPointOnCircle.x - (lineDivisionHeight / 2).toInt(),
            (lineDivisionHeight / 4).toInt() + innerEndPointOnCircle.y,
            lineDivisionHeight.toInt(),
            canvas,
            segmentPaint
        )


        // This is set after the curved lines, so only the two straight shadow sides are faint.
        segmentPaint.setAlpha(50)

        canvas.drawLine(
            lineStartPointOnCircle.x + (lineDivisionHeight / 2),
            lineStartPointOnCircle.y + (lineDivisionHeight / 2) - (lineDivisionHeight / 2),
            innerStartPointOnCircle.x + lineDivisionHeight,
            innerStartPointOnCircle.y.toFloat(),
            segmentPaint
        )
        canvas.drawLine(
            lineEndPointOnCircle.x - (lineDivisionHeight / 2),
            lineEndPointOnCircle.y + (lineDivisionHeight / 2) - (lineDivisionHeight / 2),
            innerEndPointOnCircle.x - lineDivisionHeight,
            innerEndPointOnCircle.y.toFloat(),
            segmentPaint
        )

        // setColor also sets alpha, so the white pass is opaque again, and the zero-radius shadow
        // layer stops the white lines from casting a shadow.
        segmentPaint.setColor(Color.WHITE)
        segmentPaint.setShadowLayer(
            0f,
            0f,
            0f,
            Color.WHITE
        )
        canvas.drawLine(
            lineStartPointOnCircle.x + (lineDivisionHeight / 3),
            lineStartPointOnCircle.y + (lineDivisionHeight / 2) - (lineDivisionHeight / 2),
            ((innerStartPointOnCircle.x + (lineDivisionHeight / 2))),
            innerStartPointOnCircle.y.toFloat(),
            segmentPaint
        )
        canvas.drawLine(
            lineEndPointOnCircle.x - (lineDivisionHeight / 3),
            lineEndPointOnCircle.y + (lineDivisionHeight / 2) - (lineDivisionHeight / 2),
            innerEndPointOnCircle.x - (lineDivisionHeight / 2),
            innerEndPointOnCircle.y.toFloat(),
            segmentPaint
        )

        drawCurvedLine(
            (lineStartPointOnCircle.x).toInt(),
            (lineDivisionHeight / 2).toInt() + lineStartPointOnCircle.y,
            (lineEndPointOnCircle.x).toInt(),
            (lineDivisionHeight / 2).toInt() + lineEndPointOnCircle.y,
            (1.6f * lineDivisionHeight).toInt(),
            canvas,
            segmentPaint
        )
        drawCurvedLine(
            (innerStartPointOnCircle.x).toInt(),
            (lineDivisionHeight / 4).toInt() + innerStartPointOnCircle.y,
            (innerEndPointOnCircle.x).toInt(),
            (lineDivisionHeight / 4).toInt() + innerEndPointOnCircle.y,
            lineDivisionHeight.toInt(),
            canvas,
            segmentPaint
        )


    }

    /**
     * Draws a curve from (x1, y1) to (x2, y2) that bows sideways by curX. The control point sits
     * curX from the chord's midpoint, at right angles to the chord, and the first cubic control
     * equals the start point. For (0, 0) to (100, 0) with curX 10, the midpoint is (50, 0),
     * degAngle is -90 and the control lands at (50, -10), so the curve bows upward on screen. The
     * halves use integer division.
     */
    private fun drawCurvedLine(
        x1: Int,
        y1: Int,
        x2: Int,
        y2: Int,
        curX: Int,
        canvas: Canvas,
        p: Paint
    ) {
        val path: Path = Path()
        val halfX = (((x2 - x1) / 2)) + x1
        val halfY = (((y2 - y1) / 2)) + y1

        val angle = Math.atan2((halfY - y1).toDouble(), (halfX - x1).toDouble())

        val degAngle = (Math.toDegrees(angle)) - 90
        val rData = curX
        val ladjacent = Math.cos(Math.toRadians(degAngle)) * rData
        val loppposite = Math.sin(Math.toRadians(degAngle)) * rData
        val xControl = halfX + ladjacent
        val yControl = halfY + loppposite

        path.moveTo(x1.toFloat(), y1.toFloat())
        path.cubicTo(
            x1.toFloat(), y1.toFloat(), xControl.toFloat(), yControl.toFloat(),
            x2.toFloat(), y2.toFloat()
        )
        canvas.drawPath(path, p)
    }

    /**
     * Both ends of the range are inclusive.
     */
    private fun isAngleInRange(angle: Float, min: Int, max: Int): Boolean {
        return ((angle >= min) && (angle <= max))
    }

    override fun onQuickTap(angle: Float) {
        // The listener is told at once, with segmentForAngle of the tapped angle, instead of
        // waiting for the animation to arrive.
        snapToAngle(angle)
        segmentChangedListener?.onSegmentSelected(this, segmentForAngle(angle), true)
    }

    /**
     * Animate the ring to the correct position for the segment selected
     */
    private fun animateRingAlpha() {
        if (!segments.isEmpty()) {
            // Computes the target angle for the current segment as the inverse of segmentForAngle;
            // segment 2 of 4 gives -π.
            val selectedAngle = -getSegment() * (Math.PI * 2).toFloat() / segments.size
            animateRingTo(selectedAngle)
        }
    }

    /**
     * Snap the ring to the correct position for the segment selected
     */
    private fun snapToAngle(tempAngle: Float) {
        if (!segments.isEmpty()) {
            val selectedAngle = -segmentForAngle(tempAngle) * (Math.PI
                    * 2).toFloat() / segments.size
            animateRingTo(selectedAngle)
        }
    }

    override fun ringToValue(angle: Float): Float {
        var output = angle
        // Turns the touch angle into a ring angle relative to the current one, then snaps it to a
        // segment. With 4 segments, ringAngle 0 and a touch angle of -1.0, the output is 1.0;
        // segmentForAngle gives round(5.28 / 2π × 4) = 3, so the result is -3π/2.
        output = ringAngle - output

        if (!segments.isEmpty()) {
            output = -segmentForAngle(output) * (Math.PI * 2).toFloat() / segments.size
        }

        return output
    }

    override fun normalizeTouchAngle(angle: Float): Float {
        return angle
    }
}
