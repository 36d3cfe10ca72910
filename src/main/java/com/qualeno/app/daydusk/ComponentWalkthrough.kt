/*
 * Draws the walkthrough spotlight: erase fills the buffer with the stored background colour,
 * drawShowcase clears a fixed-radius circle at the target there, and drawToCanvas copies the
 * buffer to the screen. scaleMultiplier is ignored, and every size getter derives from one radius.
 */
package com.qualeno.app.daydusk

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import com.github.amlcurran.showcaseview.ShowcaseDrawer

class ComponentWalkthrough(resources: Resources, circleWidth: Float) : ShowcaseDrawer {

    private val circlePaint: Paint
    private val bitmapPaint: Paint
    private var backgroundColor: Int = 0
    /**
     * Pads by 16 px when the target is narrower than the screen width less 64 px, otherwise
     * shrinks by 24 px; e.g. a 200 px view on a 1080 px screen gives radius 116 and showcase width
     * 232.
     */
    private val radius: Float =  if (circleWidth < resources.displayMetrics.widthPixels - 2 * 32) { (circleWidth/2 + 16) } else { (circleWidth/2 - 24) }

    override fun setShowcaseColour(stubColor: Int) {

    }

    override fun getShowcaseWidth(): Int {
        return (radius * 2).toInt()
    }

    override fun getShowcaseHeight(): Int {
        return (radius * 2).toInt()
    }

    override fun getBlockedRadius(): Float {
        return radius
    }

    init {
        circlePaint = Paint()
        // A fully transparent colour under MULTIPLY zeroes both alpha and colour, so the circle
        // becomes a clear hole in the buffer.
        circlePaint.color = 0x00FFFFFF
        circlePaint.alpha = 0
        circlePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        circlePaint.isAntiAlias = true
        bitmapPaint = Paint()

    }

    override fun setBackgroundColour(color: Int) {
        backgroundColor = color
    }

    override fun drawToCanvas(canvas: Canvas, bitmapBuffer: Bitmap) {
        canvas.drawBitmap(bitmapBuffer, 0f, 0f, bitmapPaint)
    }

    override fun drawShowcase(buffer: Bitmap, x: Float, y: Float, scaleMultiplier: Float) {
        val bufferCanvas = Canvas(buffer)
        bufferCanvas.drawCircle(x, y, radius, circlePaint)
    }

    override fun erase(bitmapBuffer: Bitmap) {
        bitmapBuffer.eraseColor(backgroundColor)
    }
}
