/*
 * Pairs an item's data binding with the item currently bound, cleared on recycle.
 */
package com.qualeno.app.dashboard

import android.databinding.ViewDataBinding
import android.support.v7.widget.RecyclerView

class DashboardViewHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root) {
	var boundItem: BindableDashboardItem? = null
}
