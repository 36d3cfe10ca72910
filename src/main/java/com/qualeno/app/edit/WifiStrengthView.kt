/*
 * Configures FilledCirclesView as a gray indicator of four circles: the parent asks this subclass
 * for the circle count, the filled count, the color and the spacing, and the sizes come from
 * integer resources. Each constructor calls initPaint after the superclass has been built.
 */
package com.qualeno.app.edit

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import com.qualeno.app.util.FilledCirclesView
import com.qualeno.lifx.R

class WifiStrengthView : FilledCirclesView {

    constructor(context: Context) : super(context) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaint()
    }

    private var filledCircles = 0

    /**
     * Stored as given and returned unchanged by getNumberOfFilledCircles.
     */
    fun setFilledCircles(circles: Int) {
        filledCircles = circles
    }

    override fun getNumberOfCircles(): Int = 4
    override fun getNumberOfFilledCircles(): Int = filledCircles
    override fun getCircleColor(): Int = Color.GRAY
    /**
     * Read from resources on every call rather than cached.
     */
    override fun getCircleCircumference(): Int = resources.getInteger(R.integer.wifi_strength_view_circle_circumference)
    override fun getCirclePaddingTop(): Int = resources.getInteger(R.integer.wifi_strength_view_top_padding)
    override fun getCirclePaddingBetweenCircles(): Int = resources.getInteger(R.integer.wifi_strength_view_circle_circumference_gap)
}
