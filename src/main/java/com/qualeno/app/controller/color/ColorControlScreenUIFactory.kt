/*
 * Supplies the colors tab to the control screen: a fixed tab identity, icon and title resources,
 * and one ColorControlScreenUIFragment that is created lazily the first time fragment is read.
 */
package com.qualeno.app.controller.color

import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlPageFactory
import com.qualeno.app.controller.ControlTab
import com.qualeno.lifx.R

class ColorControlScreenUIFactory : ControlPageFactory {
    override val tab: ControlTab
        get() = ControlTab.COLORS

    override val iconResId: Int
        get() = R.drawable.tab_colors

    override val titleResId: Int
        get() = R.string.main_colors

    private var initialized = false

    override val fragment: AbstractTabFragment by lazy {
        initialized = true
        ColorControlScreenUIFragment()
    }

    /**
     * Reports false until fragment has been read once, since only the lazy initializer sets
     * initialized.
     */
    override val isEnabled: Boolean
        get() = initialized
}
