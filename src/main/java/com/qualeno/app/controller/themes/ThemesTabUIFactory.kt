/*
 * Supplies the themes control page: its tab, icon and title, backed by a single lazily created
 * ThemesTab.
 */
package com.qualeno.app.controller.themes

import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlPageFactory
import com.qualeno.app.controller.ControlTab
import com.qualeno.lifx.R

class ThemesTabUIFactory : ControlPageFactory {

    /**
     * The first access sets selected, so isEnabled stays false until the fragment exists.
     */
    override val fragment: ThemesTab by lazy {
        selected = true
        ThemesTab()
    }

    private var selected = false

    override val tab = ControlTab.THEMES

    override val iconResId = R.drawable.tab_create

    override val titleResId = R.string.create_tab

    override fun createFragment(): AbstractTabFragment {
        return fragment
    }


    override val isEnabled: Boolean
        get() = selected
}
