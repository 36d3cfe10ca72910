/*
 * Gives dashboard items shared defaults: view type and id from the constructor, one span, and a
 * CompositeDisposable that refresh clears. Subscriptions put into disposables end on refresh.
 * Unlike dispose, clear leaves the container usable for the next bind.
 */
package com.qualeno.app.dashboard.item

import android.animation.ValueAnimator
import android.widget.TextView
import com.qualeno.app.dashboard.BindableDashboardItem
import io.reactivex.disposables.CompositeDisposable

/**
 * The layout resource is the view type; items are one span wide unless they say otherwise.
 */
abstract class BaseItem(override val itemViewType: Int, override val itemId: Long) : BindableDashboardItem {
    constructor(itemViewType: Int, itemId: Int) : this(itemViewType, itemId.toLong())

    protected val disposables = CompositeDisposable()

    override fun getSpanSize(totalSpans: Int, position: Int) = 1

    override fun refresh() = disposables.clear()

    protected fun animateTextColor(textView: TextView, from: Int, to: Int) {
        // ofArgb interpolates each colour channel separately, so the fade avoids the stray hues
        // that plain int interpolation would produce.
        val animator = ValueAnimator.ofArgb(from, to)
        animator.addUpdateListener { textView.setTextColor(it.animatedValue as Int) }
        animator.start()
    }
}
