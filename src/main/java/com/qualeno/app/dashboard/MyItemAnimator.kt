/*
 * RecyclerView item animator whose disappearance and removal overrides pass straight to
 * DefaultItemAnimator with the same arguments, so items animate exactly as they do with the
 * default.
 */
package com.qualeno.app.dashboard

import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.RecyclerView

class MyItemAnimator : DefaultItemAnimator() {
    override fun animateDisappearance(viewHolder: RecyclerView.ViewHolder, preLayoutInfo: RecyclerView.ItemAnimator.ItemHolderInfo, postLayoutInfo: RecyclerView.ItemAnimator.ItemHolderInfo?): Boolean {
        return super.animateDisappearance(viewHolder, preLayoutInfo, postLayoutInfo)
    }

    override fun animateRemove(viewHolder: RecyclerView.ViewHolder?): Boolean {
        return super.animateRemove(viewHolder)
    }

}
