/*
 * Supplies the combined colors tab, reusing the colors icon and title, and lazily creates one
 * CombinedColorsControlScreenUIFragment the first time fragment is read.
 */
package com.qualeno.app.controller.color

import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlPageFactory
import com.qualeno.app.controller.ControlTab
import com.qualeno.lifx.R

class CombinedColorsControlScreenUIFactory : ControlPageFactory {
    override val tab: ControlTab
        get() = ControlTab.COMBINED_COLORS

    override val iconResId: Int
        get() = R.drawable.tab_colors

    override val titleResId: Int
        get() = R.string.main_colors

    private var initialized = false

    override val fragment: AbstractTabFragment by lazy {
        initialized = true
        CombinedColorsControlScreenUIFragment()
    }

    /**
     * Stays false until the fragment has been created.
     */
    override val isEnabled: Boolean
        get() = initialized
}
