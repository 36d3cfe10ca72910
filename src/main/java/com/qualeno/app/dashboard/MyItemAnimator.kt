package com.qualeno.app.dashboard

import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.RecyclerView

/**
 * Both overrides pass their arguments straight to DefaultItemAnimator and return its result.
 */
class MyItemAnimator : DefaultItemAnimator() {
    override fun a(viewHolder: RecyclerView.ViewHolder, preLayoutInfo: RecyclerView.ItemAnimator.ItemHolderInfo, postLayoutInfo: RecyclerView.ItemAnimator.ItemHolderInfo?): Boolean {
        return super.a(viewHolder, preLayoutInfo, postLayoutInfo)
    }

    override fun a(viewHolder: RecyclerView.ViewHolder?): Boolean {
        return super.a(viewHolder)
    }

}
