/*
 * Flattens an ordered list of header sections into one RecyclerView position space, where each
 * header contributes its visibleCount items and positions run through the headers in the order
 * they were added. Each item's view type doubles as the layout resource inflated through data
 * binding, and each bound holder remembers its item so that item can be refreshed when the holder
 * is recycled. spanSizeLookup lets each item pick its width from the current spanCount.
 */
package com.qualeno.app.dashboard

import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.qualeno.app.dashboard.item.HeaderItem

class DashboardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	val headerItems = mutableListOf<HeaderItem<*>>()
	var spanCount = 1
	val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
		override fun getSpanSize(position: Int): Int = getItemAt(position).getSpanSize(spanCount, position)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = inflateViewHolder(parent, viewType)
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindViewHolder(holder as DashboardViewHolder, position)
	override fun getItemId(position: Int) = getItemAt(position).itemId
	override fun getItemViewType(position: Int) = getItemAt(position).itemViewType
	override fun onViewRecycled(holder: RecyclerView.ViewHolder) = unbindViewHolder(holder as DashboardViewHolder)

	fun inflateViewHolder(parent: ViewGroup, viewType: Int): DashboardViewHolder {
		val itemView = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(parent.context), viewType, parent, false)
		return DashboardViewHolder(itemView)
	}

	override fun getItemCount() = headerItems.fold(0) { acc, headerItem -> acc + headerItem.visibleCount }

	fun bindViewHolder(holder: DashboardViewHolder, position: Int) {
		val item = getItemAt(position)
		item.bindViewHolder(holder)
		// Forces the binding to apply now, so the views are current before layout measures them.
		holder.binding.executePendingBindings()
		holder.boundItem = item
	}

	fun addHeaderItem(item: HeaderItem<*>) {
		item.setAdapter(this)
		headerItems.add(item)
		if (item.visibleCount != 0) {
			// The new header is last, so its first position is the sum of the visible counts of
			// all earlier headers.
			notifyItemRangeInserted(getHeaderPosition(item), item.visibleCount)
		}
	}

	fun unbindViewHolder(holder: DashboardViewHolder) {
		holder.boundItem?.refresh()
		holder.boundItem = null
	}

	fun getItemAt(position: Int): BindableDashboardItem {
		var offset = 0
		for (i in headerItems.indices) {
			// Walks the headers while keeping a running offset. With visible counts 3 and 2,
			// position 4 passes the first header (offset becomes 3) and maps to index 1 of the
			// second header's allItems. A position at or past the total throws.
			if (position < offset + headerItems[i].visibleCount) {
				return headerItems[i].allItems[position - offset] as BindableDashboardItem
			}
			offset += headerItems[i].visibleCount
		}
		throw IllegalArgumentException("position does not exist $position")
	}

	// Sum of the visible counts of all headers placed before the given one
	fun getHeaderPosition(headerItem: HeaderItem<*>): Int = if (headerItems.size == 0) 0 else {
		var position = 0
		var index = 0
		while (headerItems[index] !== headerItem) {
			position += headerItems[index].visibleCount
			index++
		}
		position
	}
}
