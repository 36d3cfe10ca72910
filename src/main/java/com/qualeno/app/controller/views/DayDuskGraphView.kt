/*
 * Draws a day's lighting schedule as a smoothed curve from midnight to midnight, with brightness
 * on the vertical axis and a left-to-right gradient whose colors follow the schedule's segments.
 * updateData or updateSegment feed a DayDuskData into refresh, which turns it into per-segment
 * hour/percent points and a color list. Each onDraw then converts those points to pixels, builds
 * the Bezier path and gradient, samples the path into pathPoints and draws a round indicator on
 * it. Touch moves a reference line whose time, curve height and color go to graphReferenceChanges
 * subscribers, and lifting the finger signals graphTouchReleased. kelvinRange must be set before
 * refresh, because colors come from the DayDuskColorUtil it creates.
 */
package com.qualeno.app.controller.views

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Shader
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.qualeno.app.util.DayDuskColorUtil
import com.qualeno.core.model.daydusk.DayDuskData
import com.qualeno.core.model.daydusk.DayDuskSegment
import com.qualeno.core.model.daydusk.SegmentId
import com.qualeno.core.util.KelvinSegment
import com.qualeno.core.util.Log
import com.qualeno.lifx.R
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class DayDuskGraphView(context: Context, attrs: AttributeSet, defStyleAttr: Int) : View(context, attrs, defStyleAttr) {

    /**
     * Holds one segment's end point and optional fade-start point, both with hours on x and
     * brightness percent on y; destructuring yields (initialPoint, point).
     */
    data class SegmentPointsData(var initialPoint: PointF? = PointF(0f, 0f), var point: PointF = PointF(0f, 0f))

    /**
     * One reading at the reference line: a 12-hour time string, the curve's y pixel at that x
     * (from getColorAtX) in brightness, and the gradient color there.
     */
    data class GraphReferenceData(val time: String, val brightness: Int, var color: Int)

    // Observables for other views to depend on
    val graphReferenceChanges: Observable<GraphReferenceData>
    val graphTouchReleased: Observable<Boolean>
    /**
     * Non-null only while someone is subscribed, so the ?.onNext calls below do nothing when there
     * is no subscriber.
     */
    private var referenceEmitter: ObservableEmitter<GraphReferenceData>? = null
    private var touchReleasedEmitter: ObservableEmitter<Boolean>? = null

    // Graph times of day in hours (24 hour time)
    private var minX = 0f
    private var xRange = 24f

    // brightness as percentage
    private var minY = 0f
    private var yRange = 100f

    private val density = context.resources.displayMetrics.density
    /**
     * toPixelPoint sizes and places the plot from this pixel margin.
     */
    private val edgeMargin = 18f * density // in dp
    private val graphPaint = Paint().also { it.isAntiAlias = true }
    private val indicatorFillPaint = Paint()

    /**
     * Must stay after indicatorFillPaint's declaration: property initializers and init blocks run
     * in source order, so moving it up would reach a paint that is still null.
     */
    init {
        initIndicatorPaint()
    }

    private val indicatorOutlinePaint = Paint()

    /**
     * Placed after indicatorOutlinePaint for the same initialization-order reason.
     */
    init {
        initOutlinePaint()
    }

    private var colorUtil: DayDuskColorUtil? = null

    // Set when new segments arrive, so that the next draw animates
    private var shouldAnimate = false

    var currentSegment: SegmentId? = null
        set(value) {
            field = value
        }

    /**
     * Gradient color at the current wall-clock time, found from the pixel x of now.
     */
    val currentTimeGraphColor: Int
        get() = getColorAtPixel(getCurrentTimePoint().x)

    init {
        // publish().refCount() gives all subscribers one upstream, so a single emitter is captured
        // on the first subscription and cleared when the last one disposes.
        graphReferenceChanges = Observable.create<GraphReferenceData> { subscriber -> referenceEmitter = subscriber }
                .doOnDispose { referenceEmitter = null }
                .publish()
                .refCount() //share the same observable amongst other dayduskgraphview subscribers
        graphTouchReleased = Observable.create<Boolean> { subscriber -> touchReleasedEmitter = subscriber }
                .doOnDispose { touchReleasedEmitter = null }
                .publish()
                .refCount()
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    var segments: Map<SegmentId, SegmentPointsData> = emptyMap()
        set(value) {
            // Stores a copy and flags the next onDraw to start the path animation.
            field = value.toMap()
            shouldAnimate = true
        }

    var colors: List<Int> = emptyList()

    var kelvinRange: List<KelvinSegment>? = null
        set(value) {
            // A null value is ignored and keeps the previous range and color helper; any non-null
            // value creates a fresh DayDuskColorUtil, which addSegmentColor needs.
            value?.let {
                field = value
                colorUtil = DayDuskColorUtil(context)
            }
        }

    var touchEnabled = true

    var animatingView: View? = null

    private fun getCurrentTimePoint(): PointF {
        val today = Calendar.getInstance()
        // Example: at 18:30 nowInMins is 1110, so x is 1110/1440 ≈ 0.77 of the width; y is the
        // bottom edge.
        val nowInMins = today.get(Calendar.HOUR_OF_DAY) * 60 + today.get(Calendar.MINUTE)
        return PointF((measuredWidth.toFloat() / (24 * 60) * nowInMins), measuredHeight.toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Nothing is drawn until segments exist, which also keeps the first() and [0] calls
        // further on away from empty lists.
        if (segments.values.isEmpty()) return

        // The footer goes first because it borrows graphPaint while its shader is null;
        // updateGraphPath must run before drawIndicator because it refills pathPoints and may set
        // referenceLineXCoordinate.
        drawFooter(canvas)
        //graphPath is updated here based on the current segments
        updateGraphPath()

        initGraphPaint()
        canvas.drawPath(graphPath, graphPaint)

        drawIndicator(canvas, if (touchEnabled) referenceLineXCoordinate else null)

        // Clearing the shader lets the next drawFooter stroke in plain grey instead of the
        // gradient.
        graphPaint.shader = null
        // Animation
        if (shouldAnimate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // shouldAnimate stays true until the animator ends or is cancelled; below Lollipop no
            // animator is made.
            val animator = createAnimator(this, 500)
            animator?.start()
        }
    }

    fun updateSegment(segment: DayDuskSegment) {
        dayDuskDataCopy.update(segment)
        refresh()
    }

    //this method can't be called until the colorUtil has been initialised, there is an interdependance between the following methods
    fun refresh() {
        segments = buildSegmentPoints(dayDuskDataCopy)
        colors = buildColorList()
        // Only schedules a redraw; path, gradient and samples are rebuilt in onDraw.
        invalidate()
    }

    fun updateData(data: DayDuskData) {
        dayDuskDataCopy = data
        refresh()
    }

    var dayDuskDataCopy: DayDuskData = DayDuskData()

    private fun buildColorList(): MutableList<Int> {
        val colorList = mutableListOf<Int>()

        val segmentIds = getSegmentIds(dayDuskDataCopy)
        segmentIds.forEach {
            addSegmentColor(colorList, dayDuskDataCopy[it])
        }
        // addSegmentColor adds nothing while colorUtil is null, so an empty list here means
        // kelvinRange was never set.
        if (colorList.isEmpty()) throw IllegalStateException("No colors have been defined, the DayDuskColorUtil might not have been initialised on this instance of the graph")

        //set color at end of graph to match start
        val firstColor = colorList.first()
        val lastColor = colorList.last()
        val sortedSegments = dayDuskDataCopy.segmentsIn24TimeOrder()
        val firstSegment = sortedSegments.first()
        val lastSegment = sortedSegments.last()

        val firstSegmentTime = firstSegment.getTimeInMins()
        val lastSegmentTime = lastSegment.getTimeInMins()

        val timeToMidNight = 24 * 60 - lastSegmentTime
        val timeBeforeMidNight = firstSegmentTime

        // Blends the first and last colors by where midnight falls in the overnight gap. Example:
        // last segment at 22:00 (1320) and first at 06:00 (360) give timeToMidNight 120 and
        // timeBeforeMidNight 360, so the fraction is 360/480 = 0.75, three quarters of the way
        // from firstColor to lastColor.
        val percentageBeforeMidnight = timeBeforeMidNight.toFloat() / (timeToMidNight + timeBeforeMidNight)
        val midnightEdgeColor: Int = interpolateColor(percentageBeforeMidnight, firstColor, lastColor)

        // The same edge color goes at both ends, matching the 0 and 1 stops added by
        // calculateGradientChangePositions, so the gradient meets itself across midnight.
        colorList.add(0, midnightEdgeColor)
        colorList.add(midnightEdgeColor)

        return colorList
    }

    fun addSegmentColor(colorList: MutableList<Int>, currentItem: DayDuskSegment) {
        colorUtil?.let {
            // Enabled segments keep a share of their alpha set by brightness; disabled ones keep
            // only 5% so they nearly vanish.
            colorList.add(withAlpha(it.getColorForSegment(currentItem), if (currentItem.isEnabled) brightnessFactor(currentItem.brightness) else .05f))
        }
    }

    /**
     * Maps a 0..1 brightness to an alpha factor in steps. Since when takes the first true branch,
     * a shared boundary such as 0.1 gets the lower band's 0.45, 0.35 gets 0.7, and anything
     * outside 0..1 gets 0.5.
     */
    fun brightnessFactor(brightness: Float): Float =
            when {
                brightness in 0.0f..0.1f -> 0.45f
                brightness >= 0.1f && brightness <= 0.2f -> 0.5f
                brightness >= 0.2f && brightness <= 0.3f -> 0.6f
                brightness >= 0.3f && brightness <= 0.4f -> 0.7f
                brightness >= 0.4f && brightness <= 0.5f -> 0.75f
                brightness >= 0.5f && brightness <= 0.6f -> 0.8f
                brightness >= 0.6f && brightness <= 0.7f -> 0.85f
                brightness >= 0.7f && brightness <= 0.8f -> 0.9f
                brightness >= 0.8f && brightness <= 1.0f -> 1f
                else -> {
                    0.5f
                }
            }


    private fun updateGraphPath() {
        val segmentList = ArrayList(segments.values)
        val points = getGraphCoordinatesInPixels(segmentList)
        // The first and last points are the midnight anchors at x 0 and full width, both at
        // baseline height, so the gradient below runs horizontally across the whole view.
        calculateGraphPath(points)
        //have to update gradient on every draw currently - would have to do Math in separete color update method?
        updateGradient(points.first(), points.last())
    }

    /**
     * Builds a cubic Bezier through the points: each span's tangent follows the direction from the
     * previous to the next point, scaled by curveTension and the span length, and the outgoing
     * tangent of one span is reused as the incoming one of the next.
     */
    private fun calculateGraphPath(points: ArrayList<PointF>) {
        graphPath.reset()
        var prevControlX = 0f
        var prevControlY = 0f

        graphPath.moveTo(points[0].x, points[0].y)

        val distance = { point1: PointF, point2: PointF ->
            Math.sqrt(Math.pow((point1.x - point2.x).toDouble(), 2.0) + Math.pow((point1.y - point2.y).toDouble(), 2.0)).toFloat()
        }

        for (i in 1..points.size - 1) {

            val currentPoint = points[i]
            val previousPoint = points[i - 1]
            // For the last point the neighbour wraps to points[0], the midnight start anchor.
            val nextPoint = points[(i + 1) % points.size]
            val distToPrev = distance(currentPoint, previousPoint)
            // distToNext is the chord from previous to next point that normalizes the tangent;
            // control point 1 below is capped at the span's midpoint and control point 2 held at
            // or past it, so each stays in its own half.
            val distToNext = distance(nextPoint, previousPoint)

            //mirror the control points from the previous point
            var controlPoint1x = Math.min(previousPoint.x + (prevControlX * distToPrev), (previousPoint.x + currentPoint.x) / 2)
            var controlPoint1y = previousPoint.y + (prevControlY * distToPrev)

            prevControlX = (nextPoint.x - previousPoint.x) / distToNext * curveTension
            prevControlY = (nextPoint.y - previousPoint.y) / distToNext * curveTension

            //use this to limit the control point so that it isn't under the prev point
            var controlPoint2x = Math.max(currentPoint.x - (prevControlX * distToPrev), (previousPoint.x + currentPoint.x) / 2)
            var controlPoint2y = currentPoint.y - (prevControlY * distToPrev)

            //if you are on the same y plane as your neighbour - flatten the curve
            if (currentPoint.y == previousPoint.y || currentPoint.y == nextPoint.y) {
                controlPoint1y = currentPoint.y
                controlPoint2y = currentPoint.y

                controlPoint1x = smooth(currentPoint.x, controlPoint1x)
                controlPoint2x = smooth(currentPoint.x, controlPoint2x)
                currentPoint.y = smooth(currentPoint.y, nextPoint.y)
            }

            //draw the segment ending at current point from the previous point
            graphPath.cubicTo(controlPoint1x, controlPoint1y, controlPoint2x, controlPoint2y, currentPoint.x, currentPoint.y)

        }
    }

    /**
     * Weighted average leaning toward the first argument: with smoothingWeight 8, smooth(100, 10)
     * = (10 + 800) / 9 = 90.
     */
    private fun smooth(currPointx: Float, controlx: Float) = (controlx + (currPointx * smoothingWeight)) / (smoothingWeight + 1)

    private fun updateGradient(start: PointF, stop: PointF) {
        val gradientPositions = calculateGradientChangePositions(segments)
        colors = buildColorList()
        // Reads graphPath, so it must follow calculateGraphPath; it refreshes the samples
        // getColorAtX uses.
        getPoints()
        // After a touch ends the coordinate is null, so the next draw moves the reference back to
        // the current time, which also emits a reading through the setter.
        if (referenceLineXCoordinate == null)
            referenceLineXCoordinate = currentPoint * measuredWidth

        // LinearGradient needs one color per stop; when the counts differ the shader stays null
        // and the path is stroked in graphPaint's plain color.
        if (colors.size == gradientPositions.size) {
            val gradient: Shader = LinearGradient(start.x, start.y,
                    stop.x, stop.y,
                    colors.subList(0, gradientPositions.size).toIntArray(),
                    gradientPositions.toFloatArray(), Shader.TileMode.CLAMP)
            graphPaint.shader = gradient
        } else {
            Log.w("colors ${colors.size} change positions : ${gradientPositions.size}")
        }
    }

    private fun drawFooter(canvas: Canvas) {
        val text = context.resources.getText(R.string.day_dusk_graph_bottom_title).toString()
        val textPaint = Paint()
        val bounds = Rect()

        textPaint.textSize = context.resources.getDimension(R.dimen.day_dusk_footer_text_size)
        textPaint.getTextBounds(text, 0, text.length, bounds)

        val textWidth = textPaint.measureText(text)
        // Shifting the bounds so top is 0 makes bounds.height() the full text height used to
        // center the label on the line.
        bounds.offset(0, -bounds.top)

        val footerY = measuredHeight - (20 * density)
        textPaint.style = Paint.Style.STROKE

        initFooterPaint()

        // Two line pieces leave a centered gap 1.5 times the text bounds width, where the label is
        // drawn.
        canvas.drawLine(0f, footerY, (measuredWidth.toFloat() / 2 - bounds.width() * 0.75f), footerY, graphPaint)
        canvas.drawLine((measuredWidth.toFloat() / 2 + bounds.width() * 0.75f), footerY, measuredWidth.toFloat(), footerY, graphPaint)

        textPaint.color =  ContextCompat.getColor(this.context, R.color.store_light_grey)
        canvas.drawText(text, (measuredWidth - textWidth) / 2, footerY + bounds.height() / 2, textPaint)
    }

    /**
     * Pixel points in drawing order: an anchor at hour 0, then for each segment sorted by end time
     * its fade start if any and its end, then an anchor at hour 24; both anchors sit at the
     * computeBaseline height.
     */
    private fun getGraphCoordinatesInPixels(segmentList: List<SegmentPointsData>): ArrayList<PointF> {
        //add in extra segment at 12am the next day - so that the graph stays consistent over midnight.
        val pixels: ArrayList<PointF> = ArrayList(segmentList.size);
        val sortedList = segmentList.sortedBy { it.point.x }
        val baseline = computeBaseline(sortedList)

        // Add midnight at the start
        pixels.add(toPixelPoint(PointF(0f, baseline)))

        // draw the segments
        for (segment in sortedList) {
            val (start, end) = segment
            start?.let { pixels.add(toPixelPoint(start)) } //add in the initial point to add the fade effect
            pixels.add(toPixelPoint(end)) //add the end point
        }

        // Add midnight at the end
        pixels.add(toPixelPoint(PointF(xRange, baseline)))

        return pixels
    }

    /**
     * Uses the first segment's fade start when present, otherwise its end point, against the last
     * segment's end point.
     */
    private fun computeBaseline(sortedList: List<SegmentPointsData>): kotlin.Float {
        return computeCurveWeight(sortedList.first().initialPoint?.x ?: sortedList.first().point.x, sortedList.first().initialPoint?.y ?: sortedList.first().point.y, sortedList.last().point.x, sortedList.last().point.y)
    }

    private fun toPixelPoint(it: PointF): PointF {
        // Plot height is the view height minus two margins, capped at eight margins. With density
        // 1 and height 300, graphHeight is min(264, 144) = 144 and the extra offset 300 − 36 − 144
        // = 120, so 0% lands at y 264 and 100% at y 120; with height 150 the offset is 0, so 0%
        // lands at 114 and 100% at 0.
        val graphHeight = min(measuredHeight - 2 * edgeMargin, 8 * edgeMargin)
        val x = (measuredWidth * (it.x - minX) / xRange)
        val y = graphHeight - ((it.y - minY) * graphHeight / yRange - max(0f, measuredHeight - 2 * edgeMargin - 8 * edgeMargin))
        return PointF(x, y)
    }

    private fun initGraphPaint() {
        graphPaint.style = Paint.Style.STROKE
        graphPaint.strokeWidth = graphStrokeWidth * density
    }

    private fun initFooterPaint() {
        graphPaint.color=  ContextCompat.getColor(this.context, R.color.store_light_grey)
        graphPaint.style = Paint.Style.STROKE
        graphPaint.strokeWidth = footerStrokeWidth * density
    }

    private fun initIndicatorPaint() {
        indicatorFillPaint.style = Paint.Style.FILL
        indicatorFillPaint.strokeWidth = indicatorStrokeWidth * density
    }

    private fun initOutlinePaint() {
        indicatorOutlinePaint.style = Paint.Style.FILL
        indicatorOutlinePaint.color = Color.BLACK
        indicatorOutlinePaint.isAntiAlias = true
    }

    /**
     * Reference position as a fraction 0..1 of the width: the touched x while a touch is active
     * and has moved, otherwise now.
     */
    val currentPoint: Float
        get() =
            if (touchActive && referenceLineXCoordinate != null)
                referenceLineXCoordinate!! / measuredWidth
            else getCurrentTimePoint().x / measuredWidth

    var touchActive = false
    var referenceLineXCoordinate: Float? = null
        set(value) {
            field = value
            value?.apply {
                // Emits the time, curve y and gradient color at this x; clearing the coordinate
                // instead sends an empty reading ("", 0, 0).
                GraphReferenceData(formatPixelAsTime(this), getColorAtX(referenceLineXCoordinate ?: 0f), getColorAtPixel(this)).also {
                    referenceEmitter?.onNext(it)
                }
            } ?: run {
                referenceEmitter?.onNext(GraphReferenceData("", 0, 0))
            }
        }

    /**
     * Every event is consumed, even with touch disabled. DOWN only marks the touch active, and the
     * coordinate changes on MOVE. UP and CANCEL clear the coordinate, which sends the empty
     * reading; UP also signals release.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchEnabled) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> touchActive = true
                MotionEvent.ACTION_CANCEL -> {
                    touchActive = false
                    referenceLineXCoordinate = null
                    invalidate()
                }
                MotionEvent.ACTION_MOVE -> {
                    touchActive = true
                    referenceLineXCoordinate = event.x
                    invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    touchActive = false
                    referenceLineXCoordinate = null
                    invalidate()
                    touchReleasedEmitter?.onNext(true)
                }
            }
        }
        return true
    }

    private fun formatPixelAsTime(pixelX: Float): String {
        // Pixel to minutes since midnight: an x at half the width gives 720.
        return formatMinutesAsTime((24 * pixelX * 60 / measuredWidth))
    }

    /**
     * Rounds to whole minutes, writes them as 24-hour H:MM, parses that back and prints it in
     * 12-hour form with the locale's marker; 810.4 minutes becomes "13:30" and then 1:30 with the
     * PM marker.
     */
    private fun formatMinutesAsTime(minsFromMidnight: Float): String {
        val minutes = Math.round(minsFromMidnight)
        val formattedTime = String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes % 60)
        val date = SimpleDateFormat("kk:mm", Locale.getDefault()).parse(formattedTime)
        return DateFormat.format("h:mm aa", date).toString()
    }

    val graphPath = Path()

    // x coordinates of the graph path as keys and the matching y coordinates as values
    val pathPoints = mutableMapOf<Int, Int>()

    //loops through the path of the graph and stores its coordinates
    private fun getPoints() {
        // Takes as many evenly spaced samples along the path as the view is pixels wide. Samples
        // that truncate to the same x overwrite each other, and x values skipped between samples
        // get no entry.
        val viewWidth: Int = measuredWidth
        pathPoints.clear()
        val pathMeasure = PathMeasure(graphPath, false)
        val distance = pathMeasure.length
        val interval = distance / viewWidth
        val coords = FloatArray(2)
        var distanceCovered = 0f
        var i = 0
        while (distanceCovered < distance && i < viewWidth) {
            pathMeasure.getPosTan(distanceCovered, coords, null)
            if (coords.size >= 2) {
                pathPoints[coords[0].toInt()] = coords[1].toInt()
                i++
                distanceCovered += interval
            }
        }
    }

    //get the y coordinate of the graph for a particular x coordinate
    fun getColorAtX(xCoord: Float): Int {
        // Returns the sampled y pixel of the curve, not a color. A missing x is resolved by
        // stepping left one pixel at a time; at or below 0 it falls back to the first stored
        // value, or Color.TRANSPARENT (0) when nothing is sampled.
        if (pathPoints.containsKey(xCoord.toInt())) {
            val yCoord = pathPoints[xCoord.toInt()] ?: 0
            return yCoord
        } else if (xCoord > 0)
            return getColorAtX(xCoord-1)
        else
            if (pathPoints.values.isNullOrEmpty()) return Color.TRANSPARENT else return pathPoints.values.first()
    }


    /**
     * Computes the gradient color the shader would give: stops are turned into hours and the color
     * is interpolated between the two stops around the pixel. Example: stops at 0, 6, 7, 22 and 24
     * hours and a pixel at 6.5 hours pick i = 1 and return the midpoint of colors[1] and
     * colors[2]; a pixel outside every range returns Color.TRANSPARENT.
     */
    fun getColorAtPixel(pixelX: Float): Int {
        // gradient positions converted from fractions of the day to hours
        val gradientPositions = calculateGradientChangePositions(segments).map { position -> position * 24 }
        val pixelXinHours = pixelX / measuredWidth * 24

        (0..gradientPositions.size - 2).forEach { i ->
            when {
                pixelXinHours >= 0F && pixelXinHours <= gradientPositions[0] -> return colors[0]
                pixelXinHours >= gradientPositions[i] && pixelXinHours <= gradientPositions[i + 1] ->
                    return interpolateColor(((pixelXinHours - gradientPositions[i]) / (gradientPositions[i + 1] - gradientPositions[i])),
                            colors[i], if (i + 1 < colors.size) colors[i + 1] else colors[i])
            }
        }
        return Color.TRANSPARENT
    }

    //function to draw the indicator for the pointer that moves along the graph
    private fun drawIndicator(canvas: Canvas, position: Float?) {
        // Drawn only while no segment is selected, at the touched x or else at now; the circle's y
        // is getColorAtX's curve height at that x.
        if (currentSegment == null) {
            val pointerPoint = getCurrentTimePoint()
            val startPoint = position ?: pointerPoint.x
            val color = getColorAtX(startPoint)

            // A black disc 5 dp wider than the fill, so it shows as an outline ring.
            canvas.drawCircle(startPoint, color.toFloat(), indicatorRadius * density + (5 * density), indicatorOutlinePaint)
            indicatorFillPaint.color = getColorAtPixel(startPoint)
            canvas.drawCircle(startPoint, color.toFloat(), indicatorRadius * density, indicatorFillPaint)
        }
    }


    /**
     * Moves animatingView's x along graphPath's x coordinates for the given milliseconds; the null
     * y property leaves its y alone. Touch is off while it runs, and end or cancel clears
     * shouldAnimate so onDraw stops starting new runs. Returns null for an empty path.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun createAnimator(view: DayDuskGraphView, duration: Int): ObjectAnimator? {
        var objectAnimator: ObjectAnimator? = null
        if (!view.graphPath.isEmpty) {
            objectAnimator = ObjectAnimator.ofFloat(view.animatingView, "x", null, view.graphPath)
            objectAnimator?.let {
                it.duration = duration.toLong()
                it.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        view.shouldAnimate = false
                        view.touchEnabled = true
                    }

                    override fun onAnimationCancel(animator: Animator) {
                        view.shouldAnimate = false
                        view.touchEnabled = true
                        view.invalidate()
                    }

                    override fun onAnimationStart(animator: Animator) {
                        view.touchEnabled = false
                    }
                })
            }
        }
        return objectAnimator
    }

    /**
     * fadeDurationMins is the fade placed before a segment when it or its predecessor is disabled;
     * radius and stroke widths are dp values multiplied by density where used.
     */
    companion object {
        // Hard coded fade duration
        private var fadeDurationMins = 30;

        private var indicatorRadius = 10
        private var graphStrokeWidth = 6
        private var footerStrokeWidth = 2
        private var indicatorStrokeWidth = 2
        private var curveTension = 0.45f   // used in calculateGraphPath
        private var smoothingWeight = 8 // used in calculateGraphPath

        /**
         * Scales the existing alpha instead of replacing it: an opaque color with 0.6 gets alpha
         * 153.
         */
        fun withAlpha(color: Int, alpha: Float): Int {
            return Color.argb((Color.alpha(color) * alpha).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        }

        /**
         * Turns segment hours into gradient stops as fractions of the day: 0, then per segment in
         * end order its fade start if any and its end, then 1. Example: a fade from 6.5 to 7 h and
         * a segment ending at 22 h give 0, 0.271, 0.292, 0.917, 1. A last entry ending at hour 0
         * is written as 1.0.
         */
        fun calculateGradientChangePositions(segments: Map<SegmentId, DayDuskGraphView.SegmentPointsData>): ArrayList<Float> {
            val positions = arrayListOf<Float>()

            segments.values.toList().sortedBy { it.point.x }.forEachIndexed { index, s ->
                val (start, end) = s
                start?.let { positions.add(it.x / 24) }
                if (index == segments.values.size - 1 && end.x == 0f) positions.add(1.0f) else end.x.let { positions.add(it / 24) }
            }
            positions.add(0, 0f)
            positions.add(1f)
            return positions
        }

        fun getFadeDurationMins(): kotlin.Int {
            return fadeDurationMins
        }

        /**
         * End point is the segment's time in hours and brightness in percent, or 0% when disabled.
         * Fade start is fadeInDuration minutes earlier at the previous segment's brightness; if
         * either segment is disabled it is fadeDurationMins earlier, clamped at hour 0. Example:
         * an enabled 07:00 segment at 0.8 with a 60-minute fade gives point (7, 80) and
         * initialPoint (6, previous brightness × 100).
         */
        fun buildSegmentPoints(dayDuskData: DayDuskData): Map<SegmentId, SegmentPointsData> {
            val acc = mutableMapOf<SegmentId, SegmentPointsData>()

            for (segment in dayDuskData.allSegments) {
                // Get times for segments
                val prevSegment = dayDuskData.getPreviousSegment(segment.id)
                val timeInMins = segment.getTimeInMins()

                SegmentPointsData().run {
                    this.point = PointF(max(0f, timeInMins.toFloat() / 60f), max(0f, (segment.brightness.takeIf { segment.isEnabled } ?: 0f) * 100f))

                    this.initialPoint = segment.fadeInDuration?.let { fade ->
                        PointF((timeInMins - fade).toFloat() / 60f, prevSegment.brightness * 100)
                    }

                    if (prevSegment.isEnabled.not() || segment.isEnabled.not()){
                        this.initialPoint = PointF(max(0f, ((timeInMins - getFadeDurationMins()
                                ).toFloat() / 60)), max(0f, (prevSegment.brightness) * 100))
                        }
                    acc[segment.id] = this
                }
            }
            return acc.toMap()
        }

        /**
         * Color order for the gradient: segments in time order, each preceded by the previous
         * segment's id (the last for the first) when it has a fade-in or either is disabled, the
         * same test buildSegmentPoints uses, so the fade start takes the earlier color.
         */
        fun getSegmentIds(data: DayDuskData): List<SegmentId> {
            val sortedSegments = data.segmentsIn24TimeOrder()
            val acc = mutableListOf<SegmentId>()

            sortedSegments.forEachIndexed { index, segment ->
                //get the previous segment to get how what the color of that segment was
                val prevSegmentIndex = if ((index - 1) >= 0) (index - 1) else sortedSegments.size - 1
                val prevSegment = sortedSegments[prevSegmentIndex]
                segment.fadeInDuration?.let { _ -> acc.add(prevSegment.id) }
                        ?: run {
                            if (!prevSegment.isEnabled || !segment.isEnabled) {
                                acc.add(prevSegment.id)
                            }
                        }
                acc.add(segment.id)
            }
            return acc
        }

        /**
         * Fraction 0 gives startColor and 1 gives endColor, blended channel by channel.
         */
        fun interpolateColor(startColorPercent: Float, startColor: Int, endColor: Int): Int = ArgbEvaluator().evaluate(startColorPercent, startColor, endColor) as Int

        /**
         * Straight-line brightness at midnight between the last segment at lastTime and the first
         * at firstTime on the next day. Example: last at 22 h with 20% and first at 6 h with 80%
         * give gap 2, fraction 2/8, correction 0.25 × 60 = 15, result 15 + 20 = 35.
         */
        fun computeCurveWeight(firstTime: Float, firstBrightness: Float, lastTime: Float, lastBrightness: Float): Float {
            val brightnessRange = firstBrightness - lastBrightness
            val gap: Float = 24 - lastTime

            //percentage of gap between last time and first time at the end of the day
            val timeRangePct = (if (firstBrightness > lastBrightness) gap else firstTime) / (gap + firstTime)
            val correctionFactor = timeRangePct * (if (brightnessRange < 0) brightnessRange * -1 else brightnessRange)
            return correctionFactor + firstBrightness.minValue(lastBrightness)
        }

        /**
         * Returns the smaller of the two values.
         */
        private fun Float.minValue(other: Float): kotlin.Float = if (this < other) this else other
    }
}
