/*
 * Measures the text as usual, then grows the shorter side to match the longer one. For example, 40
 * by 24 becomes 40 by 40, even beyond what the parent's measure specs allowed.
 */
package com.qualeno.app.controller.views

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * TextView as tall as it is wide, e.g. the count badge on the settings button.
 */
class SquareTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val side = Math.max(measuredWidth, measuredHeight)
        setMeasuredDimension(side, side)
    }
}
