/*
 * Draws a grid of tile bitmaps, or one beam or strip, each over a darkened offset shadow, and
 * turns touches into tile drags, selection toggles or paint points. applyLayout derives a pixel
 * size per grid unit (factor) and pixel offsets through computeCanvasLayout; tileToPixels,
 * pixelsToTile and computeTileRect convert between grid and pixels with those values. onTouchEvent
 * counts pointers, then hands events to handleDrag when draggable, or, when paintable or
 * selectable, to the zoom detectors and a gesture detector whose taps and scrolls reach handleTap.
 * Selection changes reach TileSelectionListener callbacks and observeSelectedIndexes; paint points
 * leave through two RxJava streams.
 */
package com.qualeno.app.edit.tile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.qualeno.core.model.TileSelectionListener
import com.qualeno.core.util.Log
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class TilePositioningCanvas : View {

    companion object {

        /**
         * Pixel box of a beam or strip: view width minus both margins, and beamHeight, each times
         * scaleFactor, centred on the view centre shifted by translate. Example: a 1080×1500 view,
         * leftMargin 81, beamHeight 60, scale 1 and no pan give left 81, top 720, right 999,
         * bottom 780.
         */
        fun computeRectBox(
            translate: Pair<Float, Float>?,
            currentWith: Int,
            currentHeight: Int,
            leftMargin: Float,
            beamHeight: Float,
            scaleFactor: Float
        ): RectBox {
            val startX: Int = translate?.first?.toInt() ?: 0
            val startY: Int = translate?.second?.toInt() ?: 0
            val deviceWith = (currentWith - 2 * leftMargin) * scaleFactor
            val deviceHeight = beamHeight * scaleFactor
            val centerX = startX + currentWith / 2
            val centerY = startY + currentHeight / 2
            val left = (centerX - deviceWith / 2).toInt()
            val right = (centerX + deviceWith / 2).toInt()
            val top = (centerY - deviceHeight / 2).toInt()
            val bottom = centerY + (deviceHeight / 2).toInt()
            return RectBox(left, top,  right, bottom)
        }
    }

    val paint = Paint().apply {
        color = ResourcesCompat.getColor(context.resources, android.R.color.holo_red_light, null)
    }
    var showBackground : Boolean = true
        set(boolean) {
            field = boolean
            invalidate() }

    var pannable : Boolean = false
        set(boolean) {
            field = boolean
            if (!boolean) { translate = null }
            invalidate()
        }
    var zoomable : Boolean = false
        set(boolean) {
            field = boolean
            invalidate()
        }
    var flipHorizontally : Boolean = false
        set(boolean) {
            field = boolean
            invalidate() }

    /**
     * paintable, selectable and draggable form one mode: setting one true sets the other two
     * false, and every change redraws.
     */
    var paintable : Boolean = false
        set(boolean) {
            field = boolean
            if (boolean) {
                draggable = false
                selectable = false
            }
            invalidate()
        }

    var selectable : Boolean = false
        set(boolean) {
            field = boolean
            if (boolean) {
                draggable = false
                paintable = false
            }
            invalidate()
        }

    /**
     * Default mode; enabling it also empties the selection and notifies every listener.
     */
    var draggable : Boolean = true
        set(boolean) {
            field = boolean
            if (boolean) {
                selectable = false
                paintable = false
                clearSelection()
            }
            invalidate()
        }

    private fun clearSelection() {
        selectedIndexes.clear()
        selectionListeners.forEach{ it.tileSelectionHasChanged() }
    }

    lateinit var canvasType: MultiZoneProductType

    /**
     * A null value keeps the previous list yet still recomputes canvasType and layout from it; an
     * empty list means STRIP, otherwise the first entry's productType decides (TILE when there is
     * no list). Any drag in progress is dropped.
     */
    var devicePositions : List<MultiZoneConfigurationState>? = null
        set(m) {
            m?.let {
                // If any two entries overlap, every x is reset to its list index and y is left
                // alone: three tiles at (0, 0) become x 0, 1 and 2.
                if (!m.isNonOverlapping()) {
                    m.assignIndexes()
                }
                field = m
            }
            if (field?.isEmpty() == true) {
                canvasType = MultiZoneProductType.STRIP
            } else {
                canvasType = field?.firstOrNull()?.productType ?: MultiZoneProductType.TILE
                field?.let { applyLayout(it)}
            }
            dragState = null
            invalidate() }


    /**
     * Copies first so that passing selectedIndexes itself survives the clear(); no listener call
     * or redraw follows.
     */
    fun setSelectedIndexes(indexes: Set<Int>) {
        val newSet = mutableSetOf<Int>()
        newSet.addAll(indexes)
        selectedIndexes.clear()
        selectedIndexes.addAll(newSet)
    }

    private fun List<MultiZoneConfigurationState>.assignIndexes() {
        this.forEachIndexed { index, s -> s.x = index.toFloat() }
    }

    val selectedIndexes : MutableSet<Int> = mutableSetOf()
    private val selectionListeners : MutableSet<TileSelectionListener> = mutableSetOf()

    /**
     * Last layout result: factor is the pixel side of one grid unit, and a tile centred at grid x
     * sits at pixel x * factor + offsetX.
     */
    private var factor = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    private var topMargin = 0f
    private var leftMargin = 0f
    private var canvasSize = MutablePair(0, 0)
    /**
     * One matrix shared by every bitmap and shader draw; each helper sets it just before use.
     */
    private val matrix = Matrix()
    private val offset = MutablePair(0f, 0f)

    /**
     * Top-left pixel of the tile being drawn, written by updateTilePosition and read by the draw
     * helpers that follow it.
     */
    private val tilePoint = MutablePair(0f, 0f)
    private val fillPaint: Paint = Paint()
    private val widthRatio = 0.85F
    /**
     * Shadow depth in pixels: factor / 10 after applyLayout, beamHeight / 10 = 6 after drawDevice.
     */
    private var cornerSize = 20

    private val trianglePaint = Paint()
    private val trianglePath = Path()

    private val beamHeight = 60f;

    /**
     * Snapped drops are clamped to [-5, 5]; 5.5 caps the layout bounds.
     */
    private val maxX = 5f
    private val maxXWithMargin = maxX + 0.5f
    var padding = 2f
        set(value) {
            field = value
            invalidate()
        }
    private val rasterConstant : Float
        get() { return 4f }



    /**
     * Pan offset in pixels, null when not panned; onDraw applies it to the canvas and the layout
     * functions add it to positions as well.
     */
    var translate: Pair<Float, Float>? = null

    var activeTouches = 0

    /**
     * Indexes toggled in the current gesture, cleared on ACTION_UP, so a scroll crossing a tile
     * toggles it only once.
     */
    private val tappedIndexes : MutableList<Int> = mutableListOf()

    private var paintTouchesEmitter : ObservableEmitter<Pair<Float, Float>>? = null
    private var paintUIUpdateEmitter : ObservableEmitter<Pair<Float, Float>>? = null

    /**
     * Paint points in view pixels, delivered as lists each second or each 20 points, whichever
     * comes first. The emitter is stored when the shared source gets its first subscriber and
     * cleared when the last one disposes, so points tapped with no subscriber are dropped.
     */
    val paintTouches: Observable<List<Pair<Float, Float>>> = Observable.create<Pair<Float, Float>> { subscriber ->
        this.paintTouchesEmitter = subscriber }.buffer(1000, TimeUnit.MILLISECONDS, 20).doOnDispose { paintTouchesEmitter = null  }.publish().refCount()

    /**
     * Same points, unbuffered, each delivered as soon as it is tapped.
     */
    val paintUIUpdateTouches: Observable<Pair<Float, Float>> = Observable.create<Pair<Float, Float>> { subscriber ->
        this.paintUIUpdateEmitter = subscriber }.doOnDispose { paintUIUpdateEmitter = null  }.publish().refCount()

    private fun handleTap(event: MotionEvent?) {
        event?.let {
            // Paint mode sends raw view coordinates, not corrected for zoom or pan, to both
            // streams.
            if (paintable) {
                paintTouchesEmitter?.onNext(Pair(it.x, it.y))
                paintUIUpdateEmitter?.onNext(Pair(it.x, it.y))
            } else if (selectable) {
                handleSelectTap(event)
            } else {
                Log.w("Single tap confirmed, not paintable or selectable")
            }
        }

    }

    private val doubleTapDetector = object : SimpleTwoFingerDoubleTapDetector() {
        // After a pan, resets zoom and pan; otherwise toggles zoom around the tapped point. Layout
        // reruns because translate and scaleFactor feed it.
        override fun onTwoFingerDoubleTap(x: Float, y: Float) {
            Log.w("onDoubleTap")
            if (isDragged) {
                zoomAt()
                isDragged = false
            } else {
                zoomAt(true, x, y)
            }
            devicePositions?.let { applyLayout(it) }
            invalidate() } }

    /**
     * Clears the pan. zoomIn toggles the factor around (posX, posY): above 1 goes to 1, anything
     * else to 2 (1.5 → 1, 0.8 → 2); without zoomIn the factor becomes 1.
     */
    fun zoomAt(zoomIn: Boolean = false, posX: Float = 0f, posY: Float = 0f) {
        translate = null
        matrix.reset()
        if (zoomIn) {
            pinchPoint = Pair(posX, posY)
            scaleFactor = if (scaleFactor > 1) {1f} else {2f}
        } else{
            scaleFactor = 1f
        }
    }

    private val scaleDetector = ScaleGestureDetector(context, ScaleListener())
    private val tapDetector = GestureDetector(context, object: GestureDetector.SimpleOnGestureListener() {

        // With panning on and two or more pointers, scrolling pans; otherwise each scroll position
        // counts as a tap, so one finger can paint or select along its path.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            e2?.let {
                if (pannable && activeTouches >= 2) {
                    if (distanceX >= 6 || distanceY >= 6) { isDragged = true }
                    // Later steps subtract half of each scroll distance, so content follows the
                    // finger at half speed; the first step seeds translate with the raw distance,
                    // vertical part zeroed unless tiles are shown.
                    translate?.let {
                        translate = Pair(it.first - distanceX/2, it.second - distanceY/2) } ?: run {
                        translate = Pair(distanceX, if (canvasType == MultiZoneProductType.TILE) distanceY else 0f) }

                    devicePositions?.let { applyLayout(it) }
                    Log.w("translate = $translate scaling = $scaleFactor - ${devicePositions?.firstOrNull()?.getTileRect()} offsetX : $offsetX canvasSize : $canvasSize")
                    invalidate()
                } else {
                    handleTap(e2)
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            handleTap(e)
            return super.onSingleTapUp(e) } })


    var pinchPoint : Pair<Float, Float>? = null

    override fun onDraw(canvas: Canvas) {
        // Pan is applied first, then scaleFactor about pinchPoint (move to pivot, scale, move
        // back), which keeps the pivot fixed on screen.
        canvas.save()
        translate?.let { canvas.translate(it.first, it.second) }
        pinchPoint?.let { canvas.translate(it.first, it.second) }
        canvas.scale(scaleFactor, scaleFactor)
        pinchPoint?.let { canvas.translate(-it.first, -it.second) }

        if (showBackground) {
            // Background is a square as wide as the view, centred: 1080×1500 gives left 0, top
            // 210, right 1080, bottom 1290.
            val left = (measuredWidth - canvasSize.first).toFloat()/2
            val top = (measuredHeight - canvasSize.first).toFloat()/2
            val right = measuredWidth - (measuredWidth - canvasSize.first).toFloat() / 2
            val bottom = measuredHeight - (measuredHeight - canvasSize.first).toFloat() / 2
            paint.color = ResourcesCompat.getColor(context.resources, com.qualeno.lifx.R.color.lifx_gray, null)
            paint.style = Paint.Style.FILL
            paint.strokeWidth = 0f
            canvas.drawRect(left, top, right, bottom, paint)
        }

        if (devicePositions?.isEmpty() == true) {
            return
        }

        devicePositions?.let { devices ->
            when(devices.first().productType) {
                MultiZoneProductType.TILE -> {
                    // Ascending x + y order lets tiles lower and further right paint over the
                    // shadows of tiles above and left of them.
                    val sorted = devices.sortedBy { it.x + it.y }
                    sorted.forEach { tile ->
                        tile.updateTilePosition()
                        tile.drawCornerMarkers(canvas)
                        tile.drawTileBitmap(canvas)
                        if (selectable) { tile.drawSelectionOutline(canvas) }
                    }
                }
                MultiZoneProductType.BEAM, MultiZoneProductType.STRIP -> {
                    if (devices.size > 1 ) {
                        Log.e("Beam/Strip identifying with more than 1 configuration")
                    }
                    val config = devices.first()
                    config.updateTilePosition()
                    config.drawDevice(canvas)
                }
                else -> {}
            }
        }
        // The dragged tile is drawn again last so it stays on top while moving.
        dragState?.let {
            it.tile.updateTilePosition()
            matrix.setTranslate(tilePoint.first, tilePoint.second)
            matrix.preScale(factor/ it.tile.colors4.width, factor/ it.tile.colors4.height)
            canvas.drawBitmap(it.tile.colors4, matrix, null) }

        canvas.restore()
    }


    private fun MultiZoneConfigurationState.drawSelectionOutline(canvas: Canvas) {
        this.updateTilePosition()
        if (selectedIndexes.contains(this.index)) {
            // Stroke is 2.5% of the tile side, at most 5 px (factor 100 → 2.5, 400 → 5); points
            // are inset half a stroke so the line stays inside.
            val stroke = min(factor*0.025F, 5F)
            val path = Path()
            // Outlines tile and shadow together: tile top edge, shadow right and bottom edges,
            // tile left edge.
            path.moveTo(tilePoint.first+stroke/2, tilePoint.second+stroke/2)
            path.lineTo(tilePoint.first + factor - stroke/2, tilePoint.second+stroke/2)
            path.lineTo(tilePoint.first + factor - stroke/2 + cornerSize, tilePoint.second+stroke/2+cornerSize)
            path.lineTo(tilePoint.first + factor - stroke/2 + cornerSize, tilePoint.second+factor-stroke/2+cornerSize)
            path.lineTo(tilePoint.first+stroke/2 + cornerSize, tilePoint.second+factor-stroke/2+cornerSize)
            path.lineTo(tilePoint.first+stroke/2, tilePoint.second+factor-stroke/2)
            path.close()
            paint.color = ResourcesCompat.getColor(context.resources, com.qualeno.lifx.R.color.white, null)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = stroke
            canvas.drawPath(path, paint)
        }
    }

    var isDragged = false



    /**
     * Call before each per-tile draw helper: it writes tilePoint for this tile and resets the
     * shared matrix.
     */
    private fun MultiZoneConfigurationState.updateTilePosition() {
        tileToPixels(this, tilePoint)
        matrix.reset()
    }

    /**
     * Scales the colours to a factor × factor square; an 8×8 bitmap with factor 120 draws each
     * pixel 15 px wide.
     */
    private fun MultiZoneConfigurationState.drawTileBitmap(canvas: Canvas) {
        matrix.setTranslate(tilePoint.first, tilePoint.second)
        matrix.preScale(factor/ this.colors4.width, factor/ this.colors4.height)
        canvas.drawBitmap(this.colors4, matrix, null)
    }

    /**
     * Returns (scaleY × height, scaleX × height); after the preScale in drawCornerMarkers the
     * first is factor, the second factor only for a square bitmap.
     */
    private fun getScaledSize(matrix: Matrix, bitmap: Bitmap): Pair<Float, Float> {
        val matrixValues = FloatArray(9)
        matrix.getValues(matrixValues)
        val scaleY = matrixValues[Matrix.MSCALE_Y]
        val scaleX = matrixValues[Matrix.MSCALE_X]
        return Pair(scaleY*bitmap.height, scaleX*bitmap.height) }

    var scaleFactor = 1f
        set(value) {
            field = value
            Log.w("set scale factor to : $value")
        }


    /**
     * Shadow: the tile's colours at half brightness, shifted cornerSize down and right. Two
     * triangles in the shadow's corner colours fill the notches at the tile's top-right and
     * bottom-left corners, giving an extruded look.
     */
    private fun MultiZoneConfigurationState.drawCornerMarkers(canvas: Canvas) {
        val darkenColors = darkenBitmap(this.colors4, 0.5f)
        matrix.setTranslate(tilePoint.first + cornerSize, tilePoint.second+cornerSize)
        matrix.preScale(factor/colors4.width, factor/colors4.height)
        canvas.drawBitmap(darkenColors, matrix, null)
        val deviceSize = getScaledSize(matrix, darkenColors)
        val topRightPixel = darkenColors.getPixel(darkenColors.width -1 , 0)
        drawCornerTriangle(tilePoint.first + deviceSize.first, tilePoint.second + cornerSize, CornerDirection.TOP_RIGHT, topRightPixel, canvas)
        val bottomLeftPixel = darkenColors.getPixel(0, darkenColors.height -1)
        drawCornerTriangle(tilePoint.first + cornerSize, tilePoint.second + deviceSize.second, CornerDirection.BOTTOM_LEFT, bottomLeftPixel, canvas)
    }

    enum class CornerDirection {
        BOTTOM_LEFT,
        TOP_RIGHT
    }

    /**
     * Centres the band: a 1080×1500 view gives cornerSize 6, leftMargin 81, topMargin 720 and
     * width 918. Colours are mirrored first when flipHorizontally is set.
     */
    private fun MultiZoneConfigurationState.drawDevice(canvas: Canvas) {
        cornerSize = (beamHeight/10).toInt()
        leftMargin = measuredWidth * (1 - widthRatio)/2
        topMargin = (measuredHeight - beamHeight)/2
        matrix.setTranslate(leftMargin + cornerSize, topMargin + cornerSize)
        val size = measuredWidth * widthRatio
        val scaledColors = mirrorBitmap(colors4, this@TilePositioningCanvas.flipHorizontally)
        // Y scale equals beamHeight, so a one-pixel-high bitmap becomes 60 px tall.
        matrix.preScale(size/scaledColors.width, beamHeight)

        // Works out to beamHeight / 2 = 30, used as corner radius, so at scale 1 the strip's ends
        // are semicircles.
        val circleDiameter = (measuredHeight - topMargin * 2) / 2

        val rectBox = computeRectBox(translate, measuredWidth as Int, measuredHeight as Int, leftMargin as Float, beamHeight.toFloat(), scaleFactor as Float)
        val targetRect = RectF(rectBox.left.toFloat() + cornerSize, rectBox.top.toFloat() + cornerSize, rectBox.right.toFloat() + cornerSize, rectBox.bottom.toFloat() + cornerSize)

        val darkenedColor = darkenBitmap(scaledColors, 0.5f)

        // First pass: darkened shadow, a rounded shape for a strip or a flat band plus corner
        // triangles for a beam; the second pass below draws the full colours, not shifted by
        // cornerSize, on top.
        when(productType) {
            MultiZoneProductType.STRIP -> {
                drawBitmapRoundRect(darkenedColor, canvas, targetRect, circleDiameter)
            }
            MultiZoneProductType.BEAM -> {
            canvas.drawBitmap(darkenedColor, matrix, null)
            drawCornerTriangle(leftMargin + cornerSize, topMargin + beamHeight, CornerDirection.BOTTOM_LEFT,
                darkenedColor.getPixel(0,0), canvas)
            drawCornerTriangle(measuredWidth - leftMargin, topMargin + cornerSize, CornerDirection.TOP_RIGHT,
                darkenedColor.getPixel(darkenedColor.width -1, 0), canvas)
            }
            else -> {} }

        matrix.setTranslate(leftMargin, topMargin)
        matrix.preScale(size/scaledColors.width, beamHeight)

        when(productType) {
            MultiZoneProductType.STRIP -> {
                drawBitmapRoundRect(scaledColors, canvas, rectBox.toRectF(), circleDiameter)
            } else -> { canvas.drawBitmap(scaledColors, matrix, null)
            } } }

    /**
     * The shader takes the shared matrix as it is at call time, so callers set it first; CLAMP
     * repeats edge pixels where the shape extends past the bitmap.
     */
    private fun drawBitmapRoundRect(bitmap: Bitmap, canvas: Canvas, rect: RectF, circleDiameter: Float) {
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
        fillPaint.shader =
            BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also { bitmapShader ->
                bitmapShader.setLocalMatrix(matrix)
            }
        canvas.drawRoundRect(rect, circleDiameter, circleDiameter, fillPaint)
    }

    /**
     * Right triangle with legs of cornerSize from (posX, posY), pointing down-left or up-right:
     * TOP_RIGHT at (100, 26) with cornerSize 6 gives (100, 26), (100, 20), (106, 26).
     */
    private fun drawCornerTriangle(
        posX: Float,
        posY: Float,
        corner: CornerDirection,
        color: Int,
        canvas: Canvas
    ) {
        val additionY = if (corner == CornerDirection.BOTTOM_LEFT) cornerSize else -cornerSize
        val additionX = if (corner == CornerDirection.BOTTOM_LEFT) -cornerSize else cornerSize
        trianglePath.reset()
        trianglePath.moveTo(posX, posY)
        trianglePath.lineTo(posX, posY+additionY)
        trianglePath.lineTo(posX+additionX, posY)
        trianglePath.close()

        trianglePaint.color = color
        canvas.drawPath(trianglePath, trianglePaint) }

    /**
     * Scales RGB by factor, rounded, keeping alpha; 255 caps factors above 1. (200, 101, 50) at
     * 0.5 → (100, 51, 25).
     */
    private fun darkenColor(color: Int, factor: Float): Int {
        var a = Color.alpha(color)
        var r = Math.round(Color.red(color) * factor)
        var g = Math.round(Color.green(color) * factor)
        var b = Math.round(Color.blue(color) * factor)
        return Color.argb(a,
            Math.min(r,255),
            Math.min(g,255),
            Math.min(b,255)) }

    /**
     * Returns a darkened mutable copy, leaving the input untouched; visits every pixel and runs
     * per tile on every draw.
     */
    private fun darkenBitmap(bm: Bitmap, factor: Float): Bitmap {
        val newBitmap = bm.copy(bm.config, true)
        var c : Int
        for (w in 0 until newBitmap.width) { for (h in 0 until newBitmap.height) {
            c = newBitmap.getPixel(w, h)
            newBitmap.setPixel(w, h, darkenColor(c, factor)) } }
        return newBitmap }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        canvasSize.setValues(measuredWidth, measuredHeight)
        devicePositions?.let { applyLayout(it)} }




    /**
     * Passes the current cornerSize as shadow depth, then derives a new one (factor 150 → 15), so
     * each layout uses the previous layout's depth.
     */
    private fun applyLayout(positions: List<MultiZoneConfigurationState>) {
        val (f, ox, oy) = positions.computeCanvasLayout(
            maxXWithMargin,
            padding,
            canvasSize,
            scaleFactor,
            cornerSize,
            translate
        )
        factor = f
        offsetX = ox
        offsetY = oy
        cornerSize = (factor/10).toInt() }

    private fun MultiZoneConfigurationState.getTileRect() =
        computeTileRect(factor, offsetX, offsetY, translate)

    private fun getTileBounds(config: MultiZoneConfigurationState) = createRect(config.x, config.y)

    /**
     * Overlap footprint shrunk 0.1 unit per side, so tiles may overlap by under 0.2: x 0 and 0.85
     * give [0.1, 0.9] and [0.95, 1.75], which do not meet.
     */
    private fun createRect(x: Float, y: Float) =
        RectF(x + 0.1f, y + 0.1f, x + 0.9f, y + 0.9f)

    /**
     * On release, snaps to the raster, clamps, and reverts to the drag start on overlap; during
     * moves both steps are skipped so the tile follows freely.
     */
    private fun updateDrag(
        state: TileDragState,
        event: MotionEvent,
        enableSnapping: Boolean,
        skipOverlapCheck: Boolean
    ) {
        // Removing the touch-to-corner offset gives the tile's top-left pixel, which pixelsToTile
        // turns into the stored grid coordinate.
        pixelsToTile(event.x - state.dragOffset.x, event.y - state.dragOffset.y, offset)
        var newX = offset.first
        var newY = offset.second
        if (enableSnapping) {
            // Snap to the nearest raster step and clamp to the allowed range
            val snapResolution = 1f / rasterConstant.toFloat()
            val modX = newX % snapResolution
            newX = if (modX > snapResolution / 2) newX - modX + snapResolution
            else newX - modX
            newX = minOf(maxX, maxOf(-maxX, newX))
            val modY = newY % snapResolution
            newY = if (modY > snapResolution / 2) newY - modY + snapResolution
            else newY - modY
            newY = minOf(maxX, maxOf(-maxX, newY)) }

        // Compared by index, so the tile ignores its own old position.
        if (!skipOverlapCheck) {
            val potentialNewPosition = createRect(newX, newY)
            this.devicePositions?.let { positions ->
                if (positions.any {
                        val overlap = getTileBounds(it).intersect(potentialNewPosition)
                        overlap && (it.index != state.tile.index) }
                ) { newX = state.originalPosition.x
                    newY = state.originalPosition.y } } }

        state.tile.x = newX
        state.tile.y = newY }

    /**
     * Zone index under a view point on a beam or strip: the point's horizontal share of the device
     * box times the first configuration's tile width, mirrored when flipped. Box 81–999, 10 zones,
     * x 540 → 5, or 4 flipped. Null outside the box or without configurations. leftMargin comes
     * from the last drawDevice run.
     */
    fun getIndexAt(x: Float, y: Float): Short? {
        val rectBox = computeRectBox(translate, measuredWidth as Int, measuredHeight as Int, leftMargin as Float, beamHeight, scaleFactor)
        if (rectBox.contains(x.toInt(), y.toInt())) {
            val firstConfigurationTile = devicePositions?.firstOrNull()
            val numColors = firstConfigurationTile?.tile?.width ?: 0

            val offset = x.toInt() - rectBox.left
            val ratio = offset / rectBox.width.toFloat()
            val offsetIndex = (ratio * numColors).toInt()
            val offsetIndexFlipped = if (flipHorizontally) numColors - offsetIndex - 1 else offsetIndex
            if (offsetIndexFlipped in 0..(numColors - 1)) { return offsetIndexFlipped.toShort() }
        }
        return null
    }

    /**
     * Inverse of tileToPixels, top-left pixel to grid: factor 100, offsetX 40, pixel 90 → 1.0.
     */
    private fun pixelsToTile(x: Float, y: Float, offset: MutablePair<Float, Float>) {
        offset.setValues((x - offsetX)/ factor + 0.5f, (y - offsetY)/ factor + 0.5f)
    }

    private fun tileToPixels(
        s: MultiZoneConfigurationState,
        offset: MutablePair<Float, Float>
    ) {
        offset.setValues((s.x - 0.5f) * factor + offsetX, (s.y - 0.5f) * factor + offsetY)
    }

    private val dragStartOffset = MutablePair(0f, 0f)

    private var dragState: TileDragState? = null

    private fun handleDrag(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps the touch offset from the tile corner so the tile doesn't jump; returning
                // false when no tile is hit declines the rest of the gesture.
                getTileAt(event.x, event.y)?.let { s ->
                    tileToPixels(s, dragStartOffset)
                    val startX = dragStartOffset.first
                    val startY = dragStartOffset.second
                    val dragOffset = PointF(event.x - startX, event.y - startY)
                    dragState = TileDragState(
                        s,
                        PointF(
                            s.x,
                            s.y
                        ),
                        dragOffset
                    )
                }

                return dragState != null
            }
            MotionEvent.ACTION_UP -> {
                dragState?.let { updateDrag(it, event, true, false) }
                dragState = null
                devicePositions?.let { applyLayout(it) }
                this.invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                // Redraws only the union of old and new squares; toRect rounds outward to cover
                // partial pixels.
                val oldRect: RectF = dragState?.tile?.getTileRect()?.toRectF() ?: RectF()
                dragState?.let { updateDrag(it, event, false, true) }
                val newRect = dragState?.tile?.getTileRect()?.toRectF() ?: RectF()
                oldRect.union(newRect)
                this.invalidate(oldRect.toRect()) }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled drag puts the tile back where it started.
                dragState?.let {
                    it.tile.x = it.originalPosition.x
                    it.tile.y = it.originalPosition.y
                }
                dragState = null
                devicePositions?.let { applyLayout(it) }
                this.invalidate()
            }
            else -> return false
        }
        return true
    }

    /**
     * Returns true and redraws when a tile is hit for the first time this gesture; false on a miss
     * or a repeat.
     */
    private fun handleSelectTap(event: MotionEvent?): Boolean {
        event?.let {
            val config = getTileAt(it.x, it.y)
            config?.let { selected ->
                if (!tappedIndexes.contains(selected.index)) { tappedIndexes.add(selected.index) } else { return false }
                if (selectedIndexes.contains(selected.index)) {
                    // The last selected tile cannot be deselected, so taps never empty a
                    // selection.
                    if (selectedIndexes.size != 1) {
                        if (selectedIndexes.remove(selected.index)) {
                            selectionListeners.forEach { it.tileSelectionHasChanged() }
                        }
                    }
                } else {
                    if (selectedIndexes.add(selected.index)) {
                        selectionListeners.forEach { it.tileSelectionHasChanged() }
                    } }
                invalidate()
                return true
            }
        }
        return false
    }

    /**
     * First match in list order, which need not be the tile drawn on top where squares overlap.
     */
    fun getTileAt(x: Float, y: Float): MultiZoneConfigurationState? {
        return devicePositions?.firstOrNull { it.getTileRect().toRectF().contains(x, y) }
    }

    /**
     * Column and row by share of the tile square, capped at the last: square 100–260, width 8, x
     * 180 → 4; x 260 → 8, capped to 7.
     */
    fun getPixelAt(tileState: MultiZoneConfigurationState, x: Float, y: Float): Pair<Int, Int> {
        val rect = tileState.getTileRect()
        val pixelX = min(tileState.tile.width - 1,
            ((x - rect.left) / (rect.right - rect.left) * tileState.tile.width).toInt())
        val pixelY = min(tileState.tile.height - 1,
            ((y - rect.top) / (rect.bottom - rect.top) * tileState.tile.height).toInt())
        return Pair(pixelX, pixelY)
    }

    fun addSelectionListener(listener: TileSelectionListener): Boolean {
        return selectionListeners.add(listener)
    }

    private fun removeSelectionListener(listener: TileSelectionListener): Boolean {
        return selectionListeners.remove(listener)
    }

    /**
     * Each subscriber adds its own listener, removed when disposed. Nothing is emitted on
     * subscribe; each later change emits the live selectedIndexes set, not a copy.
     */
    fun observeSelectedIndexes() : Observable<Set<Int>> {
        return Observable.create<Set<Int>> { emitter ->
            val listener = object : TileSelectionListener {
                override fun tileSelectionHasChanged() {
                    emitter.onNext(selectedIndexes)
                } }
            addSelectionListener(listener)
            emitter.setCancellable { removeSelectionListener(listener) } }
    }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    data class FactorAndOffsets(val factor: Float, val offsetX: Float, val offsetY: Float)

    inner class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            this@TilePositioningCanvas.pinchPoint = Pair(detector.focusX, detector.focusY)
            return true }

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            detector?.let {
                // Incremental factor multiplied in, clamped to [0.5, 1.5]: 1.2 × 1.5 = 1.8 → 1.5.
                scaleFactor *= it.scaleFactor
                scaleFactor = max(0.5f, min(scaleFactor, 1.5f))
                invalidate()
            }
            return true }
    }

    /**
     * Counts pointers, resetting the count and tapped indexes on final lift, then routes by mode;
     * draggable uses handleDrag alone, with no zoom or pan.
     */
    override fun onTouchEvent(event: MotionEvent?) : Boolean {
        when(event?.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
            activeTouches += 1 }
            MotionEvent.ACTION_POINTER_UP -> {
            activeTouches -= 1 }
            MotionEvent.ACTION_UP -> {
                activeTouches = 0
                tappedIndexes.clear()
            } }

        if (draggable) {
            return handleDrag(event)
        } else if (paintable || selectable) {
            // Each detector runs before the || below, so none is skipped by short-circuiting and
            // all see every event.
            val scaleHandled = if (zoomable) { scaleDetector.onTouchEvent(event) } else { false }

            val doubleTapHandled = if (zoomable) { doubleTapDetector.handleTouch(event) } else { false }
            val scaleDoubleClick = doubleTapHandled || scaleHandled
            val tapHandled = tapDetector.onTouchEvent(event)

            return scaleDoubleClick || tapHandled || super.onTouchEvent(event)
        }

        return false
    }


}

/**
 * Checks all ordered pairs of distinct entries, stopping at the first overlap; empty and
 * single-entry lists pass.
 */
internal fun List<MultiZoneConfigurationState>.isNonOverlapping(): Boolean {
    forEachIndexed { index, tile1 ->
        forEachIndexed { j, tile2 ->
            if (index != j && tile1.overlaps(tile2)) {
                return false
            }
        }
    }
    return true
}

/**
 * Unit squares overlap only when sharing area; touching edges, such as x 0 and 1 on one row, do
 * not.
 */
internal fun MultiZoneConfigurationState.overlaps(tile2: MultiZoneConfigurationState): Boolean =
    (x < tile2.x + 1 && x + 1 > tile2.x && y < tile2.y + 1 && y + 1 > tile2.y)

/**
 * Fits the grid extent, widened by topPadding and capped at ±leftPadding, into the canvas. Tiles
 * at x 0–2 on row 0, limits 5.5 and 2, 1080×1500, zoom 1: x bounds -2..4, y -2..2, ranges 7 and 5,
 * factor min(154.3, 300) = 154.3, offsetX 540 - 154.3 = 385.7, centring the middle tile at 540. An
 * empty list makes the ranges infinite and factor 0.
 */
internal fun List<MultiZoneConfigurationState>.computeCanvasLayout(
    leftPadding: Float,
    topPadding: Float,
    canvasSize: MutablePair<Int, Int>,
    zoom: Float,
    offsetY: Int,
    tilesBounds: Pair<Float, Float>?
): TilePositioningCanvas.FactorAndOffsets {
    val bottomBound = computeBottomBound(leftPadding, topPadding)
    val rightBound = computeRightBound(leftPadding, topPadding)
    val topBound = computeTopBound(leftPadding, topPadding)
    val leftBound = computeLeftBound(leftPadding, topPadding)

    val xRange = 1 + (abs(rightBound) + abs(leftBound))
    val yRange = 1 + (abs(bottomBound) + abs(topBound))
    val scaleFactor = min(canvasSize.first.toFloat() / xRange, canvasSize.second.toFloat() / yRange) * zoom

    // offsetY / 2 is integer division: shadow depth 15 lifts rows 7 px, roughly centring tile plus
    // shadow.
    val verticalMidPoint: Float = offsetY / 2 + ((topBound + bottomBound) * 0.5f) * scaleFactor
    val centerX = canvasSize.first / 2
    val centerY = canvasSize.second / 2
    val offsetX = centerX - (leftBound + rightBound) * 0.5f * scaleFactor + (tilesBounds?.first ?: 0f)
    val offsetYResult = centerY - verticalMidPoint + (tilesBounds?.second ?: 0f)
    return TilePositioningCanvas.FactorAndOffsets(
        scaleFactor,
        offsetX,
        offsetYResult
    )
}

/**
 * Smallest x minus topPadding, no lower than -leftPadding; the other bounds apply the same rule to
 * y and to the maxima.
 */
internal fun List<MultiZoneConfigurationState>.computeLeftBound(
    leftPadding: Float,
    topPadding: Float
): Float {
    return max(-leftPadding, map { it.x }.findMin() - topPadding)
}

internal fun List<MultiZoneConfigurationState>.computeTopBound(leftPadding: Float, topPadding: Float): Float {
    return max(-leftPadding, map { it.y }.findMin() - topPadding)
}

internal fun List<MultiZoneConfigurationState>.computeRightBound(
    leftPadding: Float,
    topPadding: Float
): Float {
    return min(leftPadding, map { it.x }.findMax() + topPadding)
}

internal fun List<MultiZoneConfigurationState>.computeBottomBound(
    leftPadding: Float,
    topPadding: Float
): Float {
    return min(leftPadding, map { it.y }.findMax() + topPadding)
}

/**
 * Empty lists give Float.MAX_VALUE here and -Float.MAX_VALUE in findMax.
 */
private fun List<Float>.findMin(): Float {
    var min: Float = Float.MAX_VALUE
    forEach { value ->
        min = if (value < min) value else min
    }
    return min
}

private fun List<Float>.findMax(): Float {
    var max = -Float.MAX_VALUE
    forEach { value ->
        max = if (value > max) value else max
    }
    return max
}

/**
 * Square of side scaleFactor, top-left at grid (x - 0.5, y - 0.5) mapped through the offsets plus
 * translate.
 */
internal fun MultiZoneConfigurationState.computeTileRect(
    scaleFactor: Float,
    horizontalMidPoint: Float,
    verticalMidPoint: Float,
    tilesBounds: Pair<Float, Float>?
): TileRect {
    val posX = (x - .5) * scaleFactor + horizontalMidPoint + (tilesBounds?.first ?: 0f)
    val posY = (tilesBounds?.second ?: 0f) + ((y - .5) * scaleFactor + verticalMidPoint)
    val width = scaleFactor
    val height = scaleFactor
    return TileRect(
        posX.toFloat(),
        posY.toFloat(),
        posX.toFloat() + width,
        posY.toFloat() + height
    )
}

/**
 * Returns the input when not mirrored; otherwise column x reads source column width - 1 - x, since
 * x % width is x: width 10, column 2 reads 7.
 */
private fun mirrorBitmap(bitmap: Bitmap, isMirrored: Boolean): Bitmap {
    var resultBitmap = bitmap
    if (isMirrored) {
        val bitmapCopy = bitmap.copy(bitmap.config, true)
        for (x in 0 until bitmapCopy.width) {
            for (y in 0 until bitmapCopy.height) {
                val mirroredI = (x - x % bitmap.width * 2 + (bitmap.width - 1))
                val existingPixel = bitmap.getPixel(mirroredI, y)
                bitmapCopy.setPixel(x, y, existingPixel)
            }
        }
        resultBitmap = bitmapCopy
    }
    return resultBitmap
}

/**
 * Truncates left and top, rounds right and bottom up: (10.6, 3.2, 20.1, 9.9) → (10, 3, 21, 10).
 */
private fun RectF.toRect(): Rect {
    return Rect(
        left.toInt(),
        top.toInt(),
        ceil(right.toDouble()).toInt(),
        ceil(bottom.toDouble()).toInt()
    )
}
