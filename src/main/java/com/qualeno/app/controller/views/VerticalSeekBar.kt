/*
 * Rotates an ordinary SeekBar by a quarter turn. onMeasure and onSizeChanged swap width and height
 * before the base class sees them, onDraw rotates the canvas, and onTouchEvent computes progress
 * from the y coordinate itself. The listener is kept here as well as in the base class, because
 * this class calls start and stop tracking itself.
 */
package com.qualeno.app.controller.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.support.v7.widget.AppCompatSeekBar
import android.util.AttributeSet
import android.view.MotionEvent
import com.qualeno.app.util.ColorUtil
import com.qualeno.core.model.HSBKColor

/**
 * SeekBar drawn bottom to top: the top end is the maximum.
 */
class VerticalSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatSeekBar(context, attrs) {

    private var listener: OnSeekBarChangeListener? = null

    override fun setOnSeekBarChangeListener(l: OnSeekBarChangeListener?) {
        listener = l
        super.setOnSeekBarChangeListener(l)
    }

    /**
     * The base lays its track out along the width it is given, so it receives the view's height.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = super.onSizeChanged(h, w, oldh, oldw)

    @Synchronized
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.rotate(-90f)
        // After the -90 degree rotation the drawing lies above the view; shifting by -height along
        // the rotated x axis brings it back into bounds.
        canvas.translate(-height.toFloat(), 0f)
        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        // Progress changes only on move and up, so a tap without movement still sets it on up.
        // Every event is consumed, even unknown ones.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> listener?.onStartTrackingTouch(this)
            MotionEvent.ACTION_MOVE -> setProgressFromY(event.y)
            MotionEvent.ACTION_UP -> {
                setProgressFromY(event.y)
                listener?.onStopTrackingTouch(this)
            }
            MotionEvent.ACTION_CANCEL -> listener?.onStopTrackingTouch(this)
        }
        return true
    }

    private fun setProgressFromY(y: Float) {
        // For example, max 100, height 200 and y 50 give round(100 - 25) = 75. A touch above the
        // top clamps to max, and one below the bottom clamps to 0.
        progress = Math.round(max - max * y / height).coerceIn(0, max)
        // the rotated drawing needs a size change to move the thumb
        onSizeChanged(width, height, 0, 0)
    }

    /**
     * Moves the thumb to value over 300 ms; listener hears the animation start and end.
     */
    fun animateProgress(value: Int, listener: Animator.AnimatorListener) {
        ObjectAnimator.ofInt(this, "progress", value).apply {
            duration = 300
            addListener(listener)
            // Each animation frame refreshes the thumb position the same way setProgressFromY
            // does.
            addUpdateListener { onSizeChanged(width, height, 0, 0) }
            start()
        }
    }

    /**
     * Tints the track and thumb with the colour at full saturation.
     */
    fun updateColor(color: HSBKColor) {
        // Saturation and brightness are forced to 1, so a pale or dim colour still gives a
        // full-strength tint of its hue.
        val tint = ColorStateList.valueOf(ColorUtil.hsbkToColor(HSBKColor(color.hue, 1f, 1f, color.kelvin), 0.15f, 1f))
        progressTintList = tint
        thumbTintList = tint
    }
}
