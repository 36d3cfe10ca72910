/*
 * Builds a tab strip that mirrors a ViewPager. setViewPager inflates one tab per adapter page into
 * a horizontal LinearLayout, and a page listener keeps the selected tab in step with the pager.
 * setTabResources and setDistributeEvenly must be called before setViewPager, because tabs are
 * built only there. Calling setViewPager again detaches the old pager and rebuilds the strip.
 */
package com.qualeno.app.controller.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualeno.app.controller.IDrawableProvider

/**
 * A strip of tabs for a ViewPager: one tab per page, inflated from the tab layout, showing the
 * page title and the icon the adapter gives (IDrawableProvider). Tapping a tab selects its page;
 * the tab of the current page is selected.
 */
class SlidingTabIconLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {

    private val strip = LinearLayout(context)
    private var tabLayoutId = 0
    private var tabTextId = 0
    private var distributeEvenly = false
    private var viewPager: ViewPager? = null

    /**
     * A single listener instance, so exactly this object can be removed from the old pager when a
     * new one is set.
     */
    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) = selectTab(position)
    }

    init {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        addView(strip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setTabResources(layoutId: Int, textViewId: Int) {
        tabLayoutId = layoutId
        tabTextId = textViewId
    }

    fun setDistributeEvenly(distributeEvenly: Boolean) {
        this.distributeEvenly = distributeEvenly
    }

    fun setViewPager(pager: ViewPager?) {
        viewPager?.removeOnPageChangeListener(pageListener)
        viewPager = pager
        strip.removeAllViews()
        // A null pager, or one without an adapter, leaves the strip empty and listens to nothing.
        val adapter = pager?.adapter ?: return
        pager.addOnPageChangeListener(pageListener)
        for (i in 0 until adapter.count) {
            val tab = LayoutInflater.from(context).inflate(tabLayoutId, strip, false)
            // If the tab layout has no view with tabTextId, the tab root itself must be a
            // TextView, or this cast throws.
            val text = tab.findViewById<TextView>(tabTextId) ?: tab as TextView
            text.text = adapter.getPageTitle(i)
            (adapter as? IDrawableProvider)?.getDrawable(i)?.let { text.setCompoundDrawablesWithIntrinsicBounds(0, it, 0, 0) }
            if (distributeEvenly) {
                // Zero width with weight 1 splits the strip's width equally among the tabs.
                // Otherwise each tab keeps its layout's own params.
                tab.layoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            }
            tab.setOnClickListener { pager.currentItem = i }
            strip.addView(tab)
        }
        // Marks the starting page's tab, since onPageSelected fires only on later changes.
        selectTab(pager.currentItem)
    }

    private fun selectTab(position: Int) {
        for (i in 0 until strip.childCount) {
            strip.getChildAt(i).isSelected = i == position
        }
    }
}
