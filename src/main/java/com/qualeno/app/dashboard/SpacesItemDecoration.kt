/*
 * Gives every RecyclerView item left, right and bottom offsets of the given spacing, and leaves
 * the top offset at zero.
 */
package com.qualeno.app.dashboard

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class SpacesItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = spacing
        outRect.right = spacing
        outRect.bottom = spacing
    }
}
