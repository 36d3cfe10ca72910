/*
 * Manages a collapsible dashboard section whose header row and child items are shown through a
 * DashboardAdapter. allItems holds the header first when includeSelf is set, followed by the
 * children; items holds only the children, so an index in one list is offset by leadingCount from
 * the other. The section shows no rows until it holds more than visibleLimit children. Adding,
 * removing and toggling translate list changes into adapter range notifications around the
 * header's adapter position. setAdapter must be called before any of these changes reach the
 * adapter; until then, only the lists and the flag change.
 */
package com.qualeno.app.dashboard.item

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import com.qualeno.app.dashboard.BindableDashboardItem
import com.qualeno.app.dashboard.DashboardAdapter
import com.qualeno.app.dashboard.DashboardViewHolder
import com.qualeno.app.databinding.ExperimentalLightsGridHeaderBinding
import com.qualeno.lifx.R

open class HeaderItem<T : BindableDashboardItem>(
  context: Context,
  val persistenceKey: String,
  headerTitleResId: Int,
  expanded: Boolean = true,
  private val visibleLimit: Int = 0,
  includeSelf: Boolean = true) : BaseItem(R.layout.experimental_lights_grid_header, headerTitleResId), BindableDashboardItem {
  var isExpanded: Boolean = expanded
    private set
  val allItems: MutableList<BindableDashboardItem> = ArrayList()
  private val context: Context
  private val headerTitleResId: Int
  private var adapter: DashboardAdapter? = null
  private val leadingCount: Int
  val items: MutableList<T> = ArrayList()
  private var title: String? = null
  private val headerProperties: BindableHeaderProperties

  /**
   * Title-based headers use the title's hash as the resource id argument and store the title, so
   * bind shows the title text instead of looking up a resource.
   */
  @JvmOverloads constructor(context: Context, title: String?, expanded: Boolean) : this(context, title ?: "Unnamed", title?.hashCode() ?: "Unnamed".hashCode(),
    expanded) {
    this.title = title
  }

  init {
    this.context = context
    this.headerTitleResId = headerTitleResId
    // leadingCount is 1 when the header occupies a row of its own and 0 when it does not; every
    // index conversion between allItems and items subtracts it.
    leadingCount = if (includeSelf) 1 else 0
    headerProperties = BindableHeaderProperties()
    if (includeSelf) {
      this.allItems.add(this)
    }
  }

  override fun bindViewHolder(holder: DashboardViewHolder) {
    bind(holder.binding as ExperimentalLightsGridHeaderBinding)
  }

  fun bind(viewBinding: ExperimentalLightsGridHeaderBinding) {
    // A tap flips the section and recolours the title. The section's adapter rows are inserted or
    // removed in the same step.
    viewBinding.title.setOnClickListener {
      toggleExpanded()
      refreshTint()
    }
    refreshTint()
    val titleText = this.title ?: viewBinding.root.context.resources.getText(headerTitleResId).toString()
    headerProperties.title = titleText
    viewBinding.properties = headerProperties
  }

  fun toggleExpanded() {
    isExpanded = !isExpanded
    val adapter = this.adapter ?: return
    val position = adapter.getHeaderPosition(this)
    if (isExpanded) {
      // Insert logic
      adapter.notifyItemRangeInserted(position + leadingCount, allItems.size - leadingCount)
    } else {
      adapter.notifyItemRangeRemoved(position + leadingCount, allItems.size - leadingCount)
    }
  }

  fun refreshTint() {
    val textColor: Int
    if (isExpanded) {
      textColor = ResourcesCompat.getColor(context.resources, R.color.store_white, null)
    } else {
      textColor = ResourcesCompat.getColor(context.resources, R.color.lifx_gray, null)
    }
    headerProperties.titleColor = textColor
  }

  /**
   * The header fills a whole grid row whatever the span count.
   */
  override fun getSpanSize(totalSpans: Int, position: Int) = totalSpans

  fun addItem(item: T) {
    insertItem(item, allItems.size)
  }

  fun addItem(item: T, position: Int) {
    // The position is relative to the children only, so it is shifted past the header entry to
    // index allItems.
    insertItem(item, position + leadingCount)
  }

  private fun insertItem(item: T, position: Int) {
    allItems.add(position, item)
    items.add(position - leadingCount, item)
    val adapter = this.adapter ?: return

    // This size means the section has just crossed visibleLimit and was hidden until now. With
    // includeSelf and visibleLimit 0, the first child makes the size 2, so 2 rows are announced
    // when expanded, or only the header row when collapsed.
    if (allItems.size == leadingCount + visibleLimit + 1) { // Reached limit.
      if (isExpanded) {
        val headerPosition = adapter.getHeaderPosition(this)
        adapter.notifyItemRangeInserted(headerPosition, allItems.size)
      } else if (leadingCount > 0) {
        val headerPosition = adapter.getHeaderPosition(this)
        adapter.notifyItemRangeInserted(headerPosition, leadingCount)
      }
    } else if (isExpanded && allItems.size > leadingCount + visibleLimit) {
      val headerPosition = adapter.getHeaderPosition(this)
      adapter.notifyItemInserted(headerPosition + position)
    }
  }

  fun setAdapter(adapter: DashboardAdapter?) {
    this.adapter = adapter
  }

  fun findItem(predicate: (T) -> Boolean) = items.find(predicate)

  fun removeFromAdapter() {
    val adapter = this.adapter ?: return
    val headerPosition = adapter.getHeaderPosition(this)
    val headers = adapter.headerItems
    headers.remove(this)
    // Announces removal of exactly the rows currently shown, which is 0 for a section still under
    // its limit.
    adapter.notifyItemRangeRemoved(headerPosition, visibleCount)
  }

  val visibleCount: Int get() {
    // Example: includeSelf with visibleLimit 2 shows nothing with 3 or fewer entries. With 4
    // entries it shows 4 rows when expanded and 1 when collapsed.
    if (allItems.size <= leadingCount + visibleLimit) {
      return 0
    }
    if (isExpanded) {
      return allItems.size
    }
    return leadingCount
  }

  fun removeItem(item: T) {
    val removeAt = allItems.indexOf(item)
    allItems.removeAt(removeAt)
    // Both lists keep the children in the same order, so the index found in allItems, minus
    // leadingCount, addresses the same child in items.
    items.removeAt(removeAt - leadingCount)
    val adapter = this.adapter ?: return

    // The section has just fallen back to its limit and disappears, so every row it showed before
    // this removal (the limit plus the removed child) is removed.
    if (allItems.size == leadingCount + visibleLimit) { // Dropped back to the limit.
      if (isExpanded) {
        val headerPosition = adapter.getHeaderPosition(this)
        adapter.notifyItemRangeRemoved(headerPosition, leadingCount + visibleLimit + 1)
      } else {
        // Collapsed, only the header rows were showing.
        val headerPosition = adapter.getHeaderPosition(this)
        adapter.notifyItemRangeRemoved(headerPosition, leadingCount)
      }
    } else if (isExpanded && allItems.size > leadingCount + visibleLimit) {
      val headerPosition = adapter.getHeaderPosition(this)
      adapter.notifyItemRemoved(removeAt + headerPosition)
    }
  }
}
