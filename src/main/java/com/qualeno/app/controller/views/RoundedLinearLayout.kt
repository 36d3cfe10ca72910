/*
 * Lays out its children inside a circle. When the view gets a size, it builds two radial gradients
 * and a circular clip path. Each draw then paints a gradient background disc and a gradient disc
 * over it, and draws the children clipped to that circle. The circle is centred in the view with a
 * radius of half the height, so the width does not affect its size.
 */
package com.qualeno.app.controller.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.support.v4.content.res.ResourcesCompat
import android.widget.LinearLayout
import com.qualeno.lifx.R

class RoundedLinearLayout : LinearLayout {

    internal var startColor: Int = 0
    internal var endColor: Int = 0
    internal var shader: Shader? = null
    internal var shaderBackground : Shader? = null
    internal var rect : RectF? = null
    private var clipPath: Path? = null

    constructor(context: Context) : super(context) {
        initColors()
    }

    private fun initColors() {
        // Clearing the will-not-draw flag makes the framework call the overridden draw for this
        // layout instead of only dispatching to the children.
        setWillNotDraw(false)
        startColor = ResourcesCompat.getColor(this.getResources(), R.color.scroll_bar_start_radial, null)
        endColor = ResourcesCompat.getColor(this.getResources(), R.color.scroll_bar_end_radial, null)
        setWillNotDraw(false)

    }

    override fun draw(canvas: Canvas) {

        val mPaint = Paint()

        val mPaintBackground = Paint()
        // The shaders and rect are only set in onSizeChanged, so frames before the first layout
        // paint just the children.
        if (shader == null || shaderBackground == null || rect == null) {
            //do nothing
        } else {
            mPaint.setShader(shader)
            mPaintBackground.setShader(shaderBackground)
            canvas.drawCircle((width/2).toFloat(), (height/2).toFloat(), (height/2).toFloat(), mPaintBackground);
            canvas.drawCircle((width/2).toFloat(), (height/2).toFloat(), (height/2).toFloat(), mPaint);
        }

        canvas.save()
        clipPath?.let { canvas.clipPath(it) }
        super.draw(canvas)
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipPath = Path()
        val circleColors = intArrayOf(startColor, endColor)
        val circleGrad = floatArrayOf(0f, 1f)
        shader = RadialGradient((w / 2).toFloat(), (h / 2).toFloat(), (h / 2).toFloat(), circleColors, circleGrad, Shader.TileMode.CLAMP);
        // Uses the same colours as shader but is centred h/4 higher. For h = 200 and w = 300, the
        // discs sit at (150, 100) with radius 100, and this gradient's centre is at (150, 50).
        shaderBackground = RadialGradient((w/2).toFloat(), (h/2).toFloat()-h/4, (h/2).toFloat(), circleColors, circleGrad, Shader.TileMode.CLAMP);
        rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        clipPath?.apply {
            addCircle((width / 2).toFloat(), (height / 2).toFloat(), (height / 2).toFloat(), Path.Direction.CW)
            close()
        }
    }
}
