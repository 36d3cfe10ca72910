/*
 * Each grid row supplies a stable id, its layout as view type, a span width and its binding.
 */
package com.qualeno.app.dashboard

/**
 * One row of the dashboard grid: its layout is its view type.
 */
interface BindableDashboardItem {
	val itemId: Long
	val itemViewType: Int
	fun getSpanSize(totalSpans: Int, position: Int): Int
	fun bindViewHolder(holder: DashboardViewHolder)
	/** Drops the subscriptions of the last bind. */
	fun refresh()
}
