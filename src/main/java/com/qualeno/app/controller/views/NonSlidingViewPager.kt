/*
 * Returning false from both touch methods means the pager never claims a gesture. Touches
 * therefore reach the pages' own views, swipes never turn pages, and programmatic page changes
 * still work.
 */
package com.qualeno.app.controller.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * ViewPager that ignores swipes, so its pages (whose wheels and sliders take the drags) change
 * only through the tabs or setCurrentItem.
 */
class NonSlidingViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false

    override fun onTouchEvent(ev: MotionEvent): Boolean = false
}
