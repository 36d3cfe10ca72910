/*
 * Shows a list of Theme objects as grid cells, each with a circular image, a white-flash overlay
 * and a title. The icon size is worked out once, at construction, from the screen width and the
 * span count that the lights grid uses. getView reuses or inflates a cell and hands it to
 * bindView, which applies the size, image, label text size and a tag.
 */
package com.qualeno.app.controller.themes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.qualeno.app.controller.views.CircleImageView
import com.qualeno.app.dashboard.ExperimentalLightsGridFragment
import com.qualeno.app.dashboard.LegacyDashboardSizings
import com.qualeno.app.util.DisplayUtil
import com.qualeno.lifx.R

class GridThemeAdapter(context: Context, private val themes: List<Theme>) : ArrayAdapter<Theme>(context, R.layout.grid_item_theme, android.R.id.text1, themes) {

    /**
     * This is fixed when the adapter is built, so a new screen width only takes effect in a new
     * adapter.
     */
    private val iconSize: Float

    init {
        val displayMetrics = context.resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels

        val spanCount = ExperimentalLightsGridFragment.calculateSpanCount(this.context, screenWidth, context.resources.displayMetrics.density)

        // screenWidth / spanCount is integer division before the float scale. For example, 1080 /
        // 3 = 360, and 360 × 0.65 rounds to 234 on a phone, or 198 on a tablet.
        iconSize = if (DisplayUtil.isTablet(context)) {
            Math.round(screenWidth / spanCount * 0.55f).toFloat()
        } else {
            Math.round(screenWidth / spanCount * 0.65f).toFloat()
        }
    }

    override fun getCount(): Int {
        return this.themes.size
    }

    override fun getItem(position: Int): Theme {
        return this.themes[position]
    }

    /**
     * Ids are list positions, so they follow the item's place in the list rather than the theme
     * itself.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.grid_item_theme, null)
        }

        bindView(convertView!!, position)

        return convertView
    }

    private fun bindView(convertView: View, position: Int) {
        // The theme is looked up from the list passed in, by position, and not from the
        // ArrayAdapter's own storage.
        val theme = getItem(position)

        val label = convertView.findViewById(com.qualeno.app.R.id.label) as TextView
        val icon = convertView.findViewById(com.qualeno.app.R.id.icon) as CircleImageView
        val whiteFlashIcon = convertView.findViewById(com.qualeno.app.R.id.whiteFlash) as ImageView

        // Both views get the same minimum size on every bind, so recycled cells stay uniform.
        icon.minimumHeight = iconSize.toInt()
        icon.minimumWidth = iconSize.toInt()

        whiteFlashIcon.minimumHeight = iconSize.toInt()
        whiteFlashIcon.minimumWidth = iconSize.toInt()

        if (theme != null) {
            val imageUrl = theme.imageUrl
            if (imageUrl != null) {
                // With a null imageUrl the icon is left unchanged, which for a recycled cell means
                // it keeps the previous item's image.
                icon.setImagePath(imageUrl)
            }
            label.text = theme.title
        }

        label.textSize = LegacyDashboardSizings.getLabelTextSize(context)

        // Tagging the cell with its theme lets code that only holds the view read the theme back.
        convertView.tag = theme
    }
}
