/*
 * Supplies the Themes tab with its title and icon, and creates a PaletteTab lazily. The tab stays
 * disabled until the fragment is first read, because the lazy initializer sets fragmentCreated.
 */
package com.qualeno.app.controller.themes

import com.qualeno.app.controller.ControlPageFactory
import com.qualeno.app.controller.ControlTab
import com.qualeno.lifx.R

class PaletteTabUIFactory: ControlPageFactory {
    override val tab: ControlTab = ControlTab.THEMES
    override val titleResId: Int = R.string.create_tab
    override val iconResId: Int = R.drawable.tab_create

    override val isEnabled: Boolean get() = fragmentCreated

    override val fragment: PaletteTab by lazy {
        fragmentCreated = true
        PaletteTab()
    }

    private var fragmentCreated: Boolean = false
}
