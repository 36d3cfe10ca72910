/*
 * A ScrollView with no scrollbar or overscroll that hosts a BackgroundGradientView as its first
 * child. It maps the scroll position to and from a fraction of the child's extra height and
 * reports taps inside a central circle. It also detects when scrolling stops: after a touch ends,
 * a runnable polls scrollY every 100 ms until two reads match. The internal stop listener then
 * clears scrolling and touchMoved and re-enables onScrolled dispatch. Dispatch starts disabled, so
 * no onScrolled callback fires until a stop is detected or
 * setOnScrollChangedDispatchDisabled(false) is called.
 */
package com.qualeno.app.controller.views

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView

class BaseColorScrollBar(context: Context) : ScrollView(context) {

    interface ScrollChanged {
        fun onScrolled(view: BaseColorScrollBar)
        fun onCenterTouched(view: BaseColorScrollBar)
    }

    private var scrollListener: ScrollChanged? = null

    fun setOnScrollChangedListener(scrollChanged: ScrollChanged) {
        this.scrollListener = scrollChanged
    }

    private var lastScrollY: Int = 0

    var scrolling: Boolean = false
        private set

    private var stopListener: OnScrollStoppedListener? = null

    private var touchMoved = false
    private var dispatchDisabled: Boolean = true

    private var scrollCheckRunnable: Runnable? = null

    private val scrollCheckDelay = 100

    val onScrollChangedDispatchDisabled: Boolean
        get() = dispatchDisabled

    fun setOnScrollChangedDispatchDisabled(value: Boolean) {
        dispatchDisabled = value
    }

    val gradient: BackgroundGradientView?
        get() = getChildAt(0) as BackgroundGradientView

    val scrollFraction: Float
        get() {
            if (gradient != null) {
                val scrollDistance = scrollY
                // Extra height the child can scroll; e.g. child 3000 and view 1000 give 2000, and
                // scrollY 500 gives 0.25. Equal heights make this zero and the float result
                // infinite or NaN.
                val gradDistance = gradient!!.height - height
                return scrollDistance.toFloat() / gradDistance
            }
            return 0F
        }

    init {
        configure()
    }

    private fun configure() {
        setVerticalScrollBarEnabled(false)
        overScrollMode = OVER_SCROLL_NEVER
        isSmoothScrollingEnabled = true
        setWillNotDraw(false)

        scrollCheckRunnable = Runnable {
            val scrollY = scrollY
            // Unchanged position since the last poll means the scroll has settled; otherwise the
            // position is remembered and polling continues.
            if (lastScrollY - scrollY == 0) {
                // scrolling stopped
                stopListener?.onScrollStopped()
            } else {
                lastScrollY = this@BaseColorScrollBar.scrollY
                postDelayed(scrollCheckRunnable, scrollCheckDelay.toLong())
            }
        }

        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                startScrollCheck()
            }
            if (event.action == MotionEvent.ACTION_MOVE) {
                touchMoved = true
            }
            // Returning false lets ScrollView still handle every touch itself.
            false
        }

        setOnScrollStoppedListener(object : OnScrollStoppedListener {
            override fun onScrollStopped() {
                scrolling = false
                touchMoved = false
                setOnScrollChangedDispatchDisabled(false)
            }
        })
    }

    /**
     * If the user of the scroll bar moves any of the center of the scroll bar,
     * defined as it's circumscribed circle, then it's send the event to the
     * scroll bar
     * and throws onCenterTouched
     *
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var hit = false
        // A down event counts only inside a circle centred on this view whose radius is half the
        // parent's width; outside it the method returns false without calling super, so that
        // gesture does not scroll.
        if (event.action == MotionEvent.ACTION_DOWN) {
            val x = event.x
            val y = event.y
            val centerX = (width / 2).toFloat()
            val centerY = (height / 2).toFloat()

            val dx = x - centerX
            val dy = y - centerY
            val headerView = parent as View
            val r = headerView.width / 2
            hit = dx * dx + dy * dy <= r * r
            if (scrollListener != null && hit) {
                // The center callback fires before ScrollView sees the down event.
                scrollListener!!.onCenterTouched(this)
            }
            hit = hit && super.onTouchEvent(event)
        } else {
            hit = super.onTouchEvent(event)
        }
        return hit
    }

    fun fractionToScrollY(fraction: Float): Int {
        if (gradient != null) {
            // Inverse of scrollFraction: fraction 0.25 with 2000 of extra height gives scrollY
            // 500.
            val scrollDistance = Math.round((gradient!!.height - height) * fraction)
            return scrollDistance
        }
        return 0
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (scrollListener != null && !dispatchDisabled) {
            scrollListener?.onScrolled(this)
        }
        // The child is redrawn on every scroll, even while dispatch is disabled, so its fading
        // lines track the window.
        gradient?.invalidate()
    }

    private fun setOnScrollStoppedListener(listener: OnScrollStoppedListener) {
        stopListener = listener
    }

    /**
     * Kick off the scrolling event.
     *
     */
    private fun startScrollCheck() {
        // Marks scrolling and records the start position; the first poll runs 100 ms later.
        scrolling = true
        this.lastScrollY = scrollY
        postDelayed(scrollCheckRunnable, scrollCheckDelay.toLong())
    }

    /**
     * Notified when scrolling has stopped.
     *
     */
    interface OnScrollStoppedListener {
        fun onScrollStopped()
    }
}
